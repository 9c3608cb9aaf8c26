/*
 * Keeps only column 1 as nickname and column 4 as points; needs at least five columns.
 */
package unnamed;

/**
 * 列表中的一项,由 "编号,昵称,头像,性别,积分" 解析而来。
 */
public final class RoomEntry {
    public String nickname;
    public String points;

    public RoomEntry(String columns[]) {
        nickname = columns[1];
        points = columns[4];
    }
}
