/*
 * Loads one map at a time: each of its layer files under "/map/" is parsed into per-layer tile
 * rectangles, command groups and frame lists, and its tile images are loaded through
 * Collision.loadImage. loadMap must run before setCurrentLayer or drawLayer, since both index the
 * per-layer arrays it allocates; unloadMap drops them again. drawLayer walks one command group of
 * the current layer, drawing static, frame-animated, grid-repeated or scrolling tiles through
 * drawTile, which shifts by the map's offset, culls against the renderer's viewport and draws with
 * drawRegion. Animation counters and scroll positions live in the loaded arrays and change on each
 * draw.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.Renderer;

public final class TileMap
{
	/**
	 * Kept open between the header read and the payload read in loadLayer, and closed once the
	 * payload is parsed.
	 */
	private InputStream			stream;
	/**
	 * Shared by openStreams and closeStreams, so one in-memory reader pair is in use at a time.
	 */
	private ByteArrayInputStream	byteStream;
	private DataInputStream		dataStream;
	/**
	 * Filled from the start of each layer file; its outer length is the layer count that
	 * setCurrentLayer checks against.
	 */
	private short[][]			tileData;
	// fill colour per layer
	private int[]				backgroundColors;
	// IMAGEID(short),OFFSETX(short),OFFSETY(short),WIDTH(short),HEIGHT(short)
	private short[][][]			tileRects;
	// STATIC(byte:0x0),ANIMATION(byte:0x01),SPEEDANIMATION(byte:0x02),SLIDEANIMATION(byte:0x03)
	// STATIC(byte:0x0)
	// ANIMATION(byte:0x01),FRAMEINDEX(byte),TICKS(byte)
	// SPEEDANIMATION(byte:0x02),DIVX(byte),DIVY(byte)
	// SLIDEANIMATION(byte:0x03),DIVX(byte),DIVY(byte),SPEEDX(byte)
	private byte[][][][]		animCommands;
	// RECTID(short),TRANSFORM(short),OFFSETX(short),OFFSETY(short), plus DURATION(short) for ANIMATION
	private short[][][][][]		animFrames;
	/**
	 * Per layer, the list of four-short entries read last from each layer file.
	 */
	private short[][][]			positions;
	private Image[]				tileImages;
	/**
	 * Supplies the renderer used by drawTile; set by loadMap.
	 */
	private BattleScreen		host;
	private byte				currentMap;
	/**
	 * Selects which layer's arrays drawLayer and drawTile use; loadMap does not change it.
	 */
	private byte				currentLayer;
	// per map: {data file ids}, {image ids}
	private byte[][][]			mapTable	= { { { 0 }, { 0, 7 } }, { { 1 }, { 0, 7, 4, 8 } }, { { 0, 1 }, { 0, 7, 4, 8 } }, { { 2 }, { 7, 6 } }, { { 3 }, { 7, 6, 4, 8 } }, { { 2, 3 }, { 7, 6, 4, 8 } }, { { 4 },
											{ 3, 2 } }, { { 5 }, { 3, 2, 8, 4 } }, { { 4, 5 }, { 3, 2, 8, 4 } }, { { 6 }, { 7, 5 } }, { { 7 }, { 7, 1 } }, { { 8 }, { 0, 7 } }, { { 9 }, { 0, 7 } }, { { 10 }, { 0, 7 } },
											{ { 11 }, { 7, 1, 0 } }, { { 12 }, { 3, 2, 6 } }, { { 13 }, { 0, 7, 6, 5, 3 } } };
	/**
	 * Per-map shift added to every tile position in drawTile, indexed by map id like mapTable; in
	 * map 6 a tile at (0, 0) lands at (-15, -31).
	 */
	private byte[]				offsetX		= { -14, -14, -14, -15, -15, -15, -15, -15, -15, -14, -15, -14, -14, -14, -16, -16, -16 };
	private byte[]				offsetY		= { 1, 1, 1, 1, 1, 1, -31, -31, -31, 14, 1, 1, 1, 1, 1, 1, 4 };
	/**
	 * Indexed by image file id 0 to 8, the range used in mapTable.
	 */
	private int[]				mapImageSizes	= { 0x2E99, 0x2519, 0x2C01, 2512, 0x2A1F, 0x15F5, 0x214C, 0xCE0, 0xF9 };
	/**
	 * Scratch step sizes, overwritten for each frame by the grid commands in drawLayer.
	 */
	private int					stepX;
	private int					stepY;

	/**
	 * A layer file is a 4-byte big-endian length and then that many payload bytes. The payload
	 * holds, in order, the tile shorts, the background colour, the rectangles, the command groups,
	 * their frames and the position entries, each list prefixed by a short count. An I/O failure
	 * is printed and leaves the rest of this layer unfilled.
	 */
	private void loadLayer(String s, byte currentLayer)
	{
		byte[] header = new byte[4];
		byte[] bytes;
		try
		{
			// Resolves s as a resource through the Object class, so paths must be absolute,
			// starting with "/".
			this.stream = new Object().getClass().getResourceAsStream(s);
			
			this.stream.read(header);
			// The header goes through the shared readers, which are closed before the payload is
			// read from the raw stream.
			openStreams(header);
			
			int length = this.dataStream.readInt();
			closeStreams();
			bytes = new byte[length];
			// readFully blocks until all length bytes arrive, which a single read does not
			// guarantee.
			new DataInputStream(this.stream).readFully(bytes);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return;
		}
		try
		{
			openStreams(bytes);
			this.tileData[currentLayer] = new short[this.dataStream.readShort()];
			for (int i = 0; i < this.tileData[currentLayer].length; ++i)
				this.tileData[currentLayer][i] = this.dataStream.readShort();
			this.backgroundColors[currentLayer] = this.dataStream.readInt();
			this.tileRects[currentLayer] = new short[this.dataStream.readShort()][];
			for (int i = 0; i < this.tileRects[currentLayer].length; ++i)
			{
				this.tileRects[currentLayer][i] = new short[5];
				for (int j = 0; j < this.tileRects[currentLayer][i].length; ++j)
					this.tileRects[currentLayer][i][j] = this.dataStream.readShort();
			}
			this.animCommands[currentLayer] = new byte[this.dataStream.readShort()][][];
			byte type;
			for (int i = 0; i < this.animCommands[currentLayer].length; ++i)
			{
				// Each group is a short count of commands, and each command is a type byte plus
				// bytes that depend on the type.
				this.animCommands[currentLayer][i] = new byte[this.dataStream.readShort()][];
				for (int j = 0; j < this.animCommands[currentLayer][i].length; ++j)
					switch (type = this.dataStream.readByte())
					{
						case 0:
							this.animCommands[currentLayer][i][j] = new byte[1];
							this.animCommands[currentLayer][i][j][0] = type;
							break;
						// Type 1 reads no extra bytes; its two slots hold run-time state, the
						// current frame index and the tick count, both starting at 0.
						case 1:
							this.animCommands[currentLayer][i][j] = new byte[3];
							this.animCommands[currentLayer][i][j][0] = type;
							this.animCommands[currentLayer][i][j][1] = 0;
							this.animCommands[currentLayer][i][j][2] = 0;
							break;
						// Type 2 reads column and row repeat counts; type 3 reads those and then a
						// signed horizontal speed.
						case 2:
							this.animCommands[currentLayer][i][j] = new byte[3];
							this.animCommands[currentLayer][i][j][0] = type;
							for (int k = 1; k < this.animCommands[currentLayer][i][j].length; ++k)
								this.animCommands[currentLayer][i][j][k] = this.dataStream.readByte();
							break;
						case 3:
							this.animCommands[currentLayer][i][j] = new byte[4];
							this.animCommands[currentLayer][i][j][0] = type;
							for (int k = 1; k < this.animCommands[currentLayer][i][j].length; ++k)
								this.animCommands[currentLayer][i][j][k] = this.dataStream.readByte();
					}
			}
			// Frames are read in a second pass because each frame's size depends on its command's
			// type, which the first pass stored in slot 0.
			this.animFrames[currentLayer] = new short[this.animCommands[currentLayer].length][][][];
			for (int i = 0; i < this.animFrames[currentLayer].length; i++)
			{
				this.animFrames[currentLayer][i] = new short[this.animCommands[currentLayer][i].length][][];
				for (int j = 0; j < this.animFrames[currentLayer][i].length; ++j)
				{
					this.animFrames[currentLayer][i][j] = new short[this.dataStream.readShort()][];
					for (int k = 0; k < this.animFrames[currentLayer][i][j].length; ++k)
					{
						switch (this.animCommands[currentLayer][i][j][0])
						{
							case 0:
								this.animFrames[currentLayer][i][j][k] = new short[4];
								break;
							case 1:
								// Type 1 frames carry a fifth short, the tick count before the
								// next frame.
								this.animFrames[currentLayer][i][j][k] = new short[5];
								break;
							case 2:
								this.animFrames[currentLayer][i][j][k] = new short[4];
								break;
							case 3:
								this.animFrames[currentLayer][i][j][k] = new short[4];
								break;
						}
						for (int m = 0; m < this.animFrames[currentLayer][i][j][k].length; ++m)
							this.animFrames[currentLayer][i][j][k][m] = this.dataStream.readShort();
					}
				}
			}
			this.positions[currentLayer] = new short[this.dataStream.readShort()][4];
			for (int i = 0; i < this.positions[currentLayer].length; ++i)
				for (int j = 0; j < this.positions[currentLayer][i].length; ++j)
					this.positions[currentLayer][i][j] = this.dataStream.readShort();
			closeStreams();
			this.stream.close();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			return;
		}
	}

	protected final void loadMap(byte mapId, BattleScreen caller)
	{
		this.host = caller;
		// One layer per data file id: map 2 lists {0, 1}, so it gets two layers, from
		// "/map/0.data" and "/map/1.data".
		this.tileData = new short[this.mapTable[mapId][0].length][];
		this.backgroundColors = new int[this.tileData.length];
		this.tileRects = new short[this.tileData.length][][];
		this.animCommands = new byte[this.tileData.length][][][];
		this.animFrames = new short[this.tileData.length][][][][];
		this.positions = new short[this.tileData.length][][];
		for (byte i = 0; i < this.tileData.length; ++i)
			loadLayer(new StringBuffer().append("/map/").append(this.mapTable[mapId][0][i]).append(".data").toString(), i);
		// Set after loading, so drawTile picks this map's offsets.
		this.currentMap = mapId;
		this.tileImages = null;
		// A rect's IMAGEID indexes this per-map list, not the file id. In map 2, IMAGEID 1 is
		// "/map/7.png". The second loadImage argument is looked up by file id, so that image gets
		// mapImageSizes[7].
		this.tileImages = new Image[this.mapTable[mapId][1].length];
		for (byte i = 0; i < this.tileImages.length; ++i)
			this.tileImages[i] = Collision.loadImage(new StringBuffer().append("/map/").append(this.mapTable[mapId][1][i]).append(".png").toString(), this.mapImageSizes[this.mapTable[mapId][1][i]]);
	}

	protected final void unloadMap()
	{
		if(this.tileImages != null) {
		for (short i = 0; i < this.tileImages.length; ++i)
			this.tileImages[i] = null;
		this.tileImages = null; 
		}
		this.tileData = null;
		this.tileRects = null;
		this.animCommands = null;
		this.animFrames = null;
		this.positions = null;
		Collision.releaseImages();
	}

	protected final void setCurrentLayer(byte currentLayer)
	{
		// Out-of-range values are ignored and the old layer stays; with two layers, 2 or -1
		// changes nothing.
		if (currentLayer < 0 || currentLayer >= this.tileData.length) return;
		this.currentLayer = currentLayer;
	}

	private void openStreams(byte[] bytes)
	{
		// Points the shared readers at bytes, replacing any earlier pair.
		this.byteStream = new ByteArrayInputStream(bytes);
		this.dataStream = new DataInputStream(this.byteStream);
	}

	private void closeStreams()
	{
		try
		{
			this.dataStream.close();
			this.byteStream.close();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}

	/**
	 * id selects a command group in the current layer. Animated commands advance their counters or
	 * positions as they draw, so each call counts as one frame of animation.
	 */
	protected final void drawLayer(byte id, boolean clearBG)
	{
		if (clearBG)
		{
			// The fill uses the current layer's colour over a fixed 240 by 320 area.
			GameView.graphics.setColor(this.backgroundColors[this.currentLayer]);
			GameView.graphics.fillRect(0, 0, 240, 320);
		}
		for (int i = 0; i < this.animCommands[this.currentLayer][id].length; ++i)
			switch (this.animCommands[this.currentLayer][id][i][0])
			{
				case 0:
					// Static: every frame is drawn at its stored offset with its stored transform;
					// anchor 20 is the MIDP TOP | LEFT value.
					for (int j = 0; j < this.animFrames[this.currentLayer][id][i].length; ++j)
						drawTile(this.animFrames[this.currentLayer][id][i][j][0], this.animFrames[this.currentLayer][id][i][j][2], this.animFrames[this.currentLayer][id][i][j][3], 20, this.animFrames[this.currentLayer][id][i][j][1]);
					break;
				case 1:
					// Animation: only the frame at index command[1] is drawn.
					short rectId = this.animFrames[this.currentLayer][id][i][this.animCommands[this.currentLayer][id][i][1]][0];
					short transform = this.animFrames[this.currentLayer][id][i][this.animCommands[this.currentLayer][id][i][1]][1];
					short x = this.animFrames[this.currentLayer][id][i][this.animCommands[this.currentLayer][id][i][1]][2];
					short y = this.animFrames[this.currentLayer][id][i][this.animCommands[this.currentLayer][id][i][1]][3];
					drawTile(rectId, x, y, 20, transform);
					byte[] command = this.animCommands[this.currentLayer][id][i];
					// The tick count rises on each draw; when it equals the frame's duration it
					// resets, and the frame index advances and wraps to 0 after the last frame.
					// With three frames of duration 2, the draws show frames 0, 0, 1, 1, 2, 2, 0.
					command[2] = (byte) (command[2] + 1);
					if (this.animCommands[this.currentLayer][id][i][2] == this.animFrames[this.currentLayer][id][i][this.animCommands[this.currentLayer][id][i][1]][4])
					{
						this.animCommands[this.currentLayer][id][i][2] = 0;
						command = this.animCommands[this.currentLayer][id][i];
						command[1] = (byte) (command[1] + 1);
						if (this.animCommands[this.currentLayer][id][i][1] <= this.animFrames[this.currentLayer][id][i].length - 1) break;
						this.animCommands[this.currentLayer][id][i][1] = 0;
					}
					break;
				case 2:
					for (int j = 0; j < this.animFrames[this.currentLayer][id][i].length; ++j)
					{
						// Grid: the rectangle is repeated command[1] times across and command[2]
						// times down, stepping by its width and height, swapped for transforms 4
						// to 7. A 16 by 8 rectangle with transform 5 and counts 3 and 2 draws six
						// copies at x offsets 0, 8, 16 and y offsets 0, 16.
						this.stepX = pickSecondIfFlipped(this.animFrames[this.currentLayer][id][i][j][1], this.tileRects[this.currentLayer][this.animFrames[this.currentLayer][id][i][j][0]][3], this.tileRects[this.currentLayer][this.animFrames[this.currentLayer][id][i][j][0]][4]);
						this.stepY = pickFirstIfFlipped(this.animFrames[this.currentLayer][id][i][j][1], this.tileRects[this.currentLayer][this.animFrames[this.currentLayer][id][i][j][0]][3], this.tileRects[this.currentLayer][this.animFrames[this.currentLayer][id][i][j][0]][4]);
						for (int row = 0; row < this.animCommands[this.currentLayer][id][i][2]; ++row)
							for (int col = 0; col < this.animCommands[this.currentLayer][id][i][1]; ++col)
								drawTile(this.animFrames[this.currentLayer][id][i][j][0], this.animFrames[this.currentLayer][id][i][j][2] + col * this.stepX, this.animFrames[this.currentLayer][id][i][j][3] + row * this.stepY, 20, this.animFrames[this.currentLayer][id][i][j][1]);
					}
					break;
				case 3:
					for (int j = 0; j < this.animFrames[this.currentLayer][id][i].length; ++j)
					{
						this.stepX = pickSecondIfFlipped(this.animFrames[this.currentLayer][id][i][j][1], this.tileRects[this.currentLayer][this.animFrames[this.currentLayer][id][i][j][0]][3], this.tileRects[this.currentLayer][this.animFrames[this.currentLayer][id][i][j][0]][4]);
						this.stepY = pickFirstIfFlipped(this.animFrames[this.currentLayer][id][i][j][1], this.tileRects[this.currentLayer][this.animFrames[this.currentLayer][id][i][j][0]][3], this.tileRects[this.currentLayer][this.animFrames[this.currentLayer][id][i][j][0]][4]);
						short[] frame = this.animFrames[this.currentLayer][id][i][j];
						// Scrolling grid: the frame's x moves by the speed byte on each draw and
						// is stored back, wrapping to 0 after a full step. With speed 2 and a
						// 16-wide rectangle, x runs 2, 4 and on to 14, then 16 becomes 0. A
						// negative speed wraps once x reaches -stepX; speed 0 never wraps.
						frame[2] += this.animCommands[this.currentLayer][id][i][3];
						if (this.animCommands[this.currentLayer][id][i][3] < 0)
							this.animFrames[this.currentLayer][id][i][j][2] = this.animFrames[this.currentLayer][id][i][j][2] <= -this.stepX ? 0 : this.animFrames[this.currentLayer][id][i][j][2];
						else if (this.animCommands[this.currentLayer][id][i][3] > 0) this.animFrames[this.currentLayer][id][i][j][2] = this.animFrames[this.currentLayer][id][i][j][2] >= this.stepX ? 0 : this.animFrames[this.currentLayer][id][i][j][2];
						for (int row = 0; row < this.animCommands[this.currentLayer][id][i][2]; ++row)
							for (int col = 0; col < this.animCommands[this.currentLayer][id][i][1]; ++col)
								drawTile(this.animFrames[this.currentLayer][id][i][j][0], this.animFrames[this.currentLayer][id][i][j][2] + col * this.stepX, this.animFrames[this.currentLayer][id][i][j][3] + row * this.stepY, 20, this.animFrames[this.currentLayer][id][i][j][1]);
					}
			}
	}

	// transforms 4..7 rotate the tile, so width and height swap
	private static short pickSecondIfFlipped(int transform, short first, short second)
	{
		switch (transform)
		{
			case 4:
			case 5:
			case 6:
			case 7:
				return second;
			default:
				return first;
		}
	}

	/**
	 * Gives the vertical step: the height normally, the width for transforms 4 to 7.
	 */
	private static short pickFirstIfFlipped(int transform, short first, short second)
	{
		switch (transform)
		{
			case 4:
			case 5:
			case 6:
			case 7:
				return first;
			default:
				return second;
		}
	}

	/**
	 * offsetX and offsetY arrive as map positions and get the map's shift. The rectangle's image
	 * index, source position and size come from the current layer's rect id.
	 */
	private void drawTile(int id, int offsetX, int offsetY, int anchor, int transform)
	{
		offsetX += this.offsetX[this.currentMap];
		offsetY += this.offsetY[this.currentMap];
		Renderer renderer = this.host.display.renderer;
		Image image = this.tileImages[this.tileRects[this.currentLayer][id][0]];
		short imageOffsetX = this.tileRects[this.currentLayer][id][1];
		short imageOffsetY = this.tileRects[this.currentLayer][id][2];
		short width = this.tileRects[this.currentLayer][id][3];
		short height = this.tileRects[this.currentLayer][id][4];
		int visible = 0;
		// only tiles overlapping the camera view are drawn
		if (transform < 4)
		{
			if (Collision.overlaps(offsetX, offsetY, offsetX + width, offsetY + height, renderer.viewport.x, renderer.viewport.y, renderer.viewport.x + renderer.viewport.width, renderer.viewport.y + renderer.viewport.height)) visible = 1;
		}
		else if (transform == 5 && 20 == 10)
		{
			if (Collision.overlaps(offsetX - width, imageOffsetY - (height >> 1), offsetX, offsetY + (height >> 1), renderer.viewport.x, renderer.viewport.y, renderer.viewport.x + renderer.viewport.width, renderer.viewport.y + renderer.viewport.height)) visible = 1;
		}
		else if (Collision.overlaps(offsetX, offsetY, offsetX + height, offsetY + width, renderer.viewport.x, renderer.viewport.y, renderer.viewport.x + renderer.viewport.width, renderer.viewport.y + renderer.viewport.height)) visible = 1;
		// The source rectangle and transform go to drawRegion unchanged; the destination is the
		// shifted map position passed through the viewport's toScreenX and toScreenY.
		if (visible != 0) renderer.graphics.drawRegion(image, imageOffsetX, imageOffsetY, width, height, transform, renderer.viewport.toScreenX(offsetX), renderer.viewport.toScreenY(offsetY), 20);
	}
}
