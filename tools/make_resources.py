#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources.

No original art, map, animation or music ships with the project. This script writes the plainest
files that the loaders read and the callers index without going out of range:

* images: blank (transparent) PNGs, 1x1 unless a fixed source rectangle, a clip or a .mou row
  cuts a larger region;
* .mou / .fl / .frm animation tables (layout in Collision.loadTable / loadFrameTable);
* /map/<n>.data: empty TileMap layers with three groups;
* /sound/0<n>.mid: a MIDI file with one empty track.

Run from anywhere:  python3 tools/make_resources.py
Python 3 standard library only. The output is the same on every run.
"""

import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# PNG

def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)


CLEAR = (0, 0, 0, 0)


def png_indexed(w, h, palette, pixel):
    """A w x h palette PNG; pixel(x, y) gives the palette index. Colours are (r, g, b[, a])."""
    palette = [c if len(c) == 4 else c + (255,) for c in palette]
    depth = 1 if len(palette) <= 2 else 2 if len(palette) <= 4 else 4 if len(palette) <= 16 else 8
    rows = b''
    for y in range(h):
        bits = 0
        for x in range(w):
            bits = bits << depth | pixel(x, y)
        bits <<= -w * depth % 8
        rows += b'\0' + bits.to_bytes((w * depth + 7) // 8, 'big')
    alpha = bytes(c[3] for c in palette).rstrip(b'\xff')
    return (b'\x89PNG\r\n\x1a\n'
        + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
        + chunk(b'PLTE', bytes(v for c in palette for v in c[:3]))
        + (chunk(b'tRNS', alpha) if alpha else b'')
        + chunk(b'IDAT', zlib.compress(rows, 9))
        + chunk(b'IEND', b''))


def png(w, h):
    """A blank w x h image."""
    return png_indexed(w, h, [CLEAR], lambda x, y: 0)


def images(folder, count, sizes=None):
    """folder/0.png .. folder/<count-1>.png, transparent; sizes maps an index to (w, h), default 1x1."""
    for i in range(count):
        w, h = (sizes or {}).get(i, (1, 1))
        write('%s/%d.png' % (folder, i), png(w, h))


# ---------------------------------------------------------------------------------------------
# Animation tables. All integers big-endian.
#   .mou : rows x 5 int16, no header; a row is {image, srcX, srcY, w, h}.
#   .fl  : one unsigned byte per frame, the number of 4-short entries in that frame.
#   .frm : every frame's entries in order, 4 int16 each, no header. Entries 0 and 1 of a frame are
#          boxes {left, top, right, bottom} relative to the foot point; entries 2.. are pieces
#          {mou row, transform, dx, dy}.

def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


def table(folder, mou_rows, frame_list):
    write(folder + '/0.mou', shorts([v for row in mou_rows for v in row]))
    write(folder + '/0.fl', bytes(len(f) for f in frame_list))
    write(folder + '/0.frm', shorts([v for f in frame_list for entry in f for v in entry]))


def blank_sheet(folder, rows, count, image_count):
    """Zero .mou rows (0x0 regions of image 0) and `count` frames made of two zero boxes and no
    piece, plus the folder's 1x1 images: callers index every row and frame, nothing is drawn."""
    table(folder, [(0,) * 5] * rows, [[(0,) * 4] * 2] * count)
    images(folder, image_count)


# ---------------------------------------------------------------------------------------------
# Map layers (TileMap.loadLayer): int32 body length, then the body: no tiles, a dark green
# background colour, no rects, three groups without commands (the battle draws groups 0..2), no
# positions.

def map_layer(groups=3):
    body = struct.pack('>hih', 0, 0x405830, 0) + struct.pack('>h', groups) + shorts([0] * groups) + struct.pack('>h', 0)
    return struct.pack('>i', len(body)) + body


# Format 0, one track, 96 ticks per quarter note; the track holds only End of Track.
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
    + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def heads(folder, count):
    """32x32 portraits (their width narrows a text box in GameView, so they stay small)."""
    images(folder, count, dict((i, (32, 32)) for i in range(count)))


# ---------------------------------------------------------------------------------------------
# H5 section: the sprite sets that BattleData loads. Their .mou rows cut the whole image, so each
# image must be at least the size given here.

# Unit sheet size per kind 0..33 (BattleData.actorSizes rows/frames match the tables below).
ACTOR_SIZES = {12: (64, 48), 13: (64, 48), 14: (64, 48), 27: (64, 48), 28: (64, 48),
    15: (32, 16), 16: (32, 16), 17: (40, 56), 24: (48, 48), 26: (32, 48),
    29: (48, 64), 30: (48, 64), 31: (48, 64), 32: (48, 64), 33: (48, 64)}


def actor_sheet(kind):
    """Row 0 cuts the whole w x h image, row 1 the top-left 12x4 (the unit's shot). Frames 0..3
    stand the image on the foot point (frame 1 two pixels higher, frame 2 four pixels forward);
    frame 4 is the shot. The body box (entry 1) is 4 px narrower on each side."""
    w, h = ACTOR_SIZES.get(kind, (32, 40))
    box = [(-w // 2, -h, w // 2, 0), (-w // 2 + 4, -h, w // 2 - 4, 0)]
    frame_list = [box + [(0, 0, dx, dy)] for dx, dy in
        ((-w // 2, -h), (-w // 2, -h - 2), (-w // 2 + 4, -h), (-w // 2, -h))]
    frame_list.append([(-6, -4, 6, 0), (-6, -4, 6, 0), (1, 0, -6, -4)])
    table('/actors/%d' % kind, [(0, 0, 0, w, h), (0, 0, 0, 12, 4)], frame_list)
    write('/actors/%d/0.png' % kind, png(w, h))


def effect_sheet(folder, w, h, count):
    """One .mou row cutting the whole image; `count` frames whose two entries, drawn as pieces,
    both put that row centred above the foot point."""
    piece = (0, 0, -w // 2, -h)
    table(folder, [(0, 0, 0, w, h)], [[piece, piece]] * count)
    write(folder + '/0.png', png(w, h))


def battle_data_resources():
    for kind in range(34):
        actor_sheet(kind)
    effect_sheet('/teleport', 32, 48, 4)
    effect_sheet('/aura', 32, 48, 4)
    effect_sheet('/cutscene', 64, 64, 4)
    effect_sheet('/skill', 120, 80, 4)
    effect_sheet('/skill/cell', 64, 64, 4)
    # The counter: two frames with boxes, each drawing the 32x32 image once.
    box = (-16, -32, 16, 0)
    table('/counter', [(0, 0, 0, 32, 32)], [[box, box, (0, 0, -16, -32)], [box, box, (0, 0, -16, -34)]])
    write('/counter/0.png', png(32, 32))
    # Skill titles, drawn whole.
    for i, (w, h) in enumerate(((100, 40), (100, 40), (240, 110))):
        write('/skill/icon/%d.png' % i, png(w, h))
    write('/portrait/0.png', png(64, 64))


# ---------------------------------------------------------------------------------------------

def main():
    # Single images loaded by path (GameView).
    for path in ('/load.png', '/infoBack/0.png', '/infoBack/1.png', '/star.png',
            '/interface/0.png', '/interface/1.png', '/interface/2.png'):
        write(path, png(1, 1))
    # Digit strips cut through a clip (GameView.drawNumber: 6x8 cells, two styles of ten;
    # drawDigit: 7x10 cells).
    write('/num.png', png(120, 8))
    write('/num2.png', png(70, 10))

    # Image sets loaded with Collision.loadImages(folder, count[, sizes]).
    images('/point', 3)
    images('/menu', 2)
    images('/logo', 2)
    images('/city', 2)
    images('/city/juqing', 2)
    images('/city/tishi', 3)
    images('/playerHeadTiShi', 2)
    images('/playerHeadTiShiStr/0', 5)
    images('/playerHeadTiShiStr/1', 3)
    # Also the hero sheet's image 1 (BattleData, GameView).
    images('/weaponQiang', 4)
    images('/equip', 4)
    # drawRegion cuts fixed rectangles: 7 by panelIconRects, 8 and 9 by bottomRects (GameView).
    images('/fightInterface', 14, {7: (109, 30), 8: (37, 56), 9: (37, 56)})
    # The unit icons 0..16 (1 ready, 2 not ready), 32x33 each, cut at x = 32 * i through a clip.
    write('/fightInterface/1.png', png(32 * 17, 33))
    write('/fightInterface/2.png', png(32 * 17, 33))
    images('/bossHead', 6)
    images('/bossName', 5)
    # Player units 0..16; enemies 18..33 and a last one for an enemy not yet seen.
    heads('/playerHead', 17)
    heads('/enemyHead', 17)
    images('/hand', 3)
    images('/argb', 8)
    # The battle grid cursor: frame 0 marks a free cell, frame 1 a blocked one.
    write('/cursor/0.png', png(32, 32))
    write('/cursor/1.png', png(32, 32))
    write('/cursor/2.png', png(1, 1))
    write('/cursor/3.png', png(1, 1))

    # Animation sheets of GameView and EffectManager.
    blank_sheet('/fightReady', 8, 6, 1)
    blank_sheet('/win', 2, 2, 1)
    blank_sheet('/effect', 23, 21, 4)
    blank_sheet('/interface/back', 26, 23, 2)
    blank_sheet('/interface/word', 32, 32, 1)
    # EffectManager: 0.png and 1.png, then 2.png .. 4.png.
    blank_sheet('/fallItem/money', 18, 21, 5)

    battle_data_resources()

    # TileMap: layer files 0..13 and map images 0..8.
    for n in range(14):
        write('/map/%d.data' % n, map_layer())
    images('/map', 9)

    # BattleScreen.playMusic: "/sound/0" + track + ".mid", track numbers 0..5.
    for n in range(6):
        write('/sound/0%d.mid' % n, MIDI)


if __name__ == '__main__':
    main()
