/*
 * Holds a fixed debug flag and two game id values as static constants.
 */
package com.torteno.erzhanjuji;

//此类为APP id、游戏id、渠道id集中管理类
public class GameConstants {

    public static final Boolean DEBUG = false;

    public static final Integer APP_GAME_ID = 0;

    public static final String  PFU_GAME_ID = "YOUR_PFU_GAME_ID";
}
