/*
 * Holds the game's fixed Chinese interface text as public static fields, reachable from any class
 * without an instance; the fields are not final, so an assignment anywhere changes the text for
 * every later read.
 */
package unnamed;

public final class GameTexts {
    public static String drawMessage = "平局";

    /**
     * Six column headings, in the order they are listed here.
     */
    public static String[] profileHeaders = {
        "用户名", "昵称", "性别", "地域", "胜率", "积分"
    };

    public static String rulesText = "猜拳游戏指南~~操作：~【←】【→】用来选择“石头、剪刀、布”之中的一个，【确定】键确定要选择的对象。~压分规则：~由第一个坐下的玩家开始压分，当他压的分值你同意的话游戏开始玩家选择要出什么；如果对方压的分值你不同意可以选择你来压分，当对方同意后游戏开始。~备注：猜拳直接使用游戏总积分压分没有积分则不能进入该游戏。~玩家使用右软键可以进行聊天，数字键0可以打开或关闭聊天记录查看聊天信息。";
    public static String promptInput = "输入压分值：";
    public static String waitingText = "等待对方压分...";
    public static String agreeText = "同意对方压";
    public static String pointsQuestionText = "分吗";
    public static String pleaseWaitText = "请稍等...";

    static {
        String[] coordDescriptions = new String[]{"第一位进入的玩家压分.对方同意，则开始出拳，左右键控制选择，5键或确定键确定对方同意，则开始出拳，左右键控制选择，5键或确定键确定对方同意，则开始出拳，左右键控制选择，5键或确定键确定",
            "对方同意，则开始出拳，左右键控制选择，5键或确定键确定",
            "当对方压分时，你若想自己压分。就选择不同意，然后自己压分",
            "再学一遍"};
    }
}
