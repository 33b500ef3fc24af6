/*
 * A mutable value holder: eleven private fields, each read by a getter that returns it unchanged
 * and written by a setter that overwrites it, with no checks, copying or derived values, so
 * callers may fill it field by field in any order.
 */
package unnamed;

/**
 * The billing record that SaveManager.loadRecord and saveRecord read and write.
 */
public final class SaveData {

    /**
     * Until a setter runs, the int fields read 0, the String fields null, cleared false and
     * timestamp 0L, so a getter on a fresh instance returns these defaults.
     */
    private int code;
    private int score;
    private String name;
    private String date;
    private String note;
    private int level;
    private String title;
    private String subtitle;
    private boolean cleared;
    private int time;
    /**
     * The only long field: setTimestamp keeps the full 64-bit value, while time and the other int
     * fields hold 32 bits.
     */
    private long timestamp;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name is stored as given, and getName then returns null.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
