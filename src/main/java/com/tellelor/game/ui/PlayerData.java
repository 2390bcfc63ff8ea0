package com.tellelor.game.ui;

/**
 * What a list row or a card knows of one player. The star balance and the level stay null until
 * set, and a row leaves out their icons while they are null.
 */
public class PlayerData {
    private long playerId;
    private String fullName;
    private boolean isMale;
    private String avatar;
    private short avatarId;
    private long chipBalance;
    private Long starBalance;
    private Byte level;
    private long score;
    private boolean online;
    private boolean isOwner;
    private boolean isVIP;

    public PlayerData() {
    }

    public PlayerData(long playerId, String fullName) {
        this.playerId = playerId;
        this.fullName = fullName;
    }

    public PlayerData(long playerId, String fullName, boolean isMale, String avatar, long chipBalance, long starBalance,
            boolean isOwner) {
        this(playerId, fullName);
        this.isMale = isMale;
        this.avatar = avatar;
        this.chipBalance = chipBalance;
        this.starBalance = starBalance;
        this.isOwner = isOwner;
    }

    /**
     * The top lists pass whether the player is a VIP and whether the player ranked in the previous
     * period; the latter is shown like an online player.
     */
    public PlayerData(long playerId, String fullName, boolean isVIP, String avatar, boolean online) {
        this(playerId, fullName);
        this.isVIP = isVIP;
        this.avatar = avatar;
        this.online = online;
    }

    public long getPlayerId() {
        return playerId;
    }

    public void setPlayerId(long playerId) {
        this.playerId = playerId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isMale() {
        return isMale;
    }

    public void setMale(boolean isMale) {
        this.isMale = isMale;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public short getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(short avatarId) {
        this.avatarId = avatarId;
    }

    public long getChipBalance() {
        return chipBalance;
    }

    public void setChipBalance(long chipBalance) {
        this.chipBalance = chipBalance;
    }

    public Long getStarBalance() {
        return starBalance;
    }

    public void setStarBalance(long starBalance) {
        this.starBalance = starBalance;
    }

    public Byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
