package cn.gundam.sdk.shell.open;

/**
 * Stand-in for the UC game SDK's game parameters: the game id and the screen orientation.
 */
public class ParamInfo {

    private int gameId;
    private UCOrientation orientation;

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "gameId=" + gameId + " orientation=" + orientation;
    }

}
