/*
 * Holds a user's profile, balances, room modes and fee rates, plus a list of promotion records
 * fetched from the server. Setters for shown values (names, avatar, balances, unread mail) first
 * store the field. Then, when a stage with a root exists, they find actors by fixed names and
 * update them in place. Promotions are refreshed through updatePromotion, which reloads at most
 * once per ten-minute window. The promotion lookups and the reload check lock on promotionRecords.
 */
package com.tellelor.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.tellelor.dic.Dic;
import com.tellelor.dic.DicNode;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.ui.AnimatedNumberButton;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Model: 會員
 */
public class CPlayer {



    /**
     * Static, so one value is shared by every instance; it is set through setTargetUrl.
     */
    public static String targetUrl;
    private long id;

    /**
     * 暱稱
     */
    private String nickName = "";

    /**
     * 全名
     */
    private String fullName;

    /**
     * 頭像圖片網址
     */
    private String avatar;

    /**
     * 是否為男性
     */
    private boolean male = false;


    /**
     * 餘額
     */
    private long chipBalance = 0;


    /**
     * 星寶餘額
     */
    private long starBalance = 0;

    /**
     * 餘額,被保留的
     */
    private long chipHoldBalance = 0;

    /**
     * 星寶餘額,被保留的
     */
    private long starHoldBalance = 0;


    /**
     * 星階等級
     */
    private String starLevelCode = "";


    /**
     * 是否已驗證
     */
    private boolean verified = false;

    /**
     * 郵件未讀數量
     */
    private int  mailUnreadCount = 0;


    /**
     * 目前模式
     */
    private byte currentMode = 0;

    /**
     * 目標模式
     */
    private byte targetMode = 0;


    private int currency = App.CURRENCY_STAR;

    /**
     * 入場費率
     */
    private double entranceRate = 1d;

    /**
     * 踢人費用費率
     */
    private double kickRate = 1d;

    /**
     * 鎖遊戲買費率
     */
    private double lockRate = 1d;

    /**
     * 是否應顯示 幸運轉輪
     */
    private boolean shouldShowLuckyWheel = false;

    /**
     * 桌台類型
     */
    private int tableType = 0;

    /**
     * 遊戲限紅Id
     */
    private byte tableBetAmtId = 0;



    /**
     * 桌台屬性
     */
    private Map<String, String> tableAttrs;

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }


    /**
     * Hands a task to App.instance.submit that checks promotionNextReloadTime under the lock on
     * promotionRecords and reloads only once that time has passed. While the field is still 0 the
     * check passes, and calls within ten minutes of a load do nothing.
     */
    public void updatePromotion() {

        App.instance.submit(new Runnable() {
            @Override
            public void run() {

                // 由於有可能有其他執行緒在用,所以需同步
                synchronized (promotionRecords) {

                    if (promotionNextReloadTime < System.currentTimeMillis()) {
                        loadPromotion();
                    }
                }
            }
        });
    }

    /**
     * 載入優惠
     */
    private void loadPromotion() {
        try {
            String apiUrl = App.instance.getServerHttpURL() + "/list_promotion.jsp";

            // The callback ignores a null or empty reply, which leaves the existing records in
            // place. Otherwise it parses the text as a Dic and replaces the whole list with one
            // record per child node.
            App.instance.loadUrl(apiUrl, new ArgCallback<String>() {

                @Override
                public void call(String arg) throws Exception {

                    if (arg == null || arg.isEmpty()) {
                        return;
                    }

                    Dic dic = new Dic(new StringReader(arg));


                    // 重建優惠記錄
                    promotionRecords.clear();
                    for (DicNode node : dic.getChildList()) {
                        PromotionRecord r = new PromotionRecord();
                        // Each field is read as text and parsed. A value that does not parse
                        // throws out of call, and the records added before it stay in the list,
                        // since the list was already cleared.
                        r.startDate = Long.parseLong(node.getString("start"));
                        r.endDate = Long.parseLong(node.getString("end"));
                        r.method = node.getString("method");
                        r.rate = Short.parseShort(node.getString("rate"));
                        r.minAmt = Long.parseLong(node.getString("min"));
                        r.maxAmt = Long.parseLong(node.getString("max"));

                        promotionRecords.add(r);
                    }
                }
            });


            // 10分鐘後重新載入
            this.promotionNextReloadTime = System.currentTimeMillis() + 10 * 60 * 1000;


        } catch (Exception e) {
            // If building the URL or loadUrl throws, the reload time is not advanced, so the next
            // updatePromotion tries again.
            e.printStackTrace();
        }

    }

    /**
     * 優惠記錄
     */
    public final List<PromotionRecord> promotionRecords = new LinkedList<>();

    /**
     * 優惠下次自動重新載入時間
     */
    public long promotionNextReloadTime;

    /**
     * True as soon as any record's time range covers the current moment; the method and amount of
     * that record are not checked.
     */
    public boolean promotionAvailable() {

        boolean result = false;

        long now = System.currentTimeMillis();

        // 由於有可能有其他執行緒在用,所以需同步
        synchronized (promotionRecords) {

            // 檢查是否有優惠記錄在區間內
            for (PromotionRecord r : promotionRecords) {
                if (r.timeInRange(now)) {
                    result =  true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 取得優惠利率
     */
    public short getPromotionRate(String targetMethod) {
        // Returns the highest rate among records that are active now and accept targetMethod, or 0
        // when none match. For active matching rates 5 and 8, the result is 8.
        short result = 0;

        long now = System.currentTimeMillis();

        // 由於有可能有其他執行緒在用,所以需同步
        synchronized (promotionRecords) {

            // 檢查是否有優惠記錄在區間內
            for (PromotionRecord r : promotionRecords) {
                if (r.timeInRange(now) && r.methodAcceptable(targetMethod)) {
                    if (result < r.rate) {
                        result = r.rate;
                    }
                }
            }
        }

        return result;
    }


    /**
     * 取得優惠利率
     */
    public short getPromotionRate(String targetMethod, long amt) {
        // Same maximum search as the one-argument form, with the added condition that amt lies in
        // the record's amount range. A record can match by method yet still be skipped for this
        // amount.
        short result = 0;

        long now = System.currentTimeMillis();

        // 由於有可能有其他執行緒在用,所以需同步
        synchronized (promotionRecords) {

            // 檢查是否有優惠記錄在區間內
            for (PromotionRecord r : promotionRecords) {
                if (r.timeInRange(now) && r.methodAcceptable(targetMethod) && r.amountInRange(amt)) {
                    if (result < r.rate) {
                        result = r.rate;
                    }
                }
            }
        }

        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * @param nickName 暱稱
     */
    public void setNickName(String nickName) {

        this.nickName = nickName;

        // The field is set before this check, so with no stage or root the new name is still kept
        // and only the on-screen labels are skipped.
        Stage stage = App.getStage();
        Group root = (stage == null) ? null : stage.getRoot();

        if (root == null) {
            return;
        }

        List<Actor> list = new LinkedList<>();
        // Every actor named cplayerNickName under the root is collected and cast to Label, so any
        // actor given that name must be a Label or the cast throws.
        UI.findActors(root, "cplayerNickName", list);

        // 替換暱稱標籤文字
        for (Actor actor : list) {
            ((Label) actor).setText(nickName);
        }

    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;

        Stage stage = App.getStage();
        Group root = (stage == null) ? null : stage.getRoot();

        if (root == null) {
            return;
        }

        List<Actor> list = new LinkedList<>();
        // Same lookup as setNickName but for actors named cplayerFullName, which must likewise be
        // Labels.
        UI.findActors(root, "cplayerFullName", list);

        // 替換全名標籤文字
        for (Actor actor : list) {
            ((Label) actor).setText(fullName);
        }

    }


    public String getAvatar() {
        return avatar;
    }

    /**
     * 設定頭像
     *
     * @param avatar 網址
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;

        Stage stage = App.getStage();
        Group root = (stage == null) ? null : stage.getRoot();

        if (root == null) {
            return;
        }

        Drawable cornerDrawable = App.getDrawable("player97border");

        List<Actor> list = new LinkedList<>();
        UI.findActors(root, "cplayerAvatar", list);

        // 替換頭像
        for (Actor actor : list) {
            // Each matching actor must be a VisImage. The last argument scales with its width as
            // width*5/97, truncated to int, so a 97-wide image gets 5 and a 194-wide one gets 10.
            App.instance.tc.changeAvatarImage((VisImage) actor, avatar, cornerDrawable, (int)(actor.getWidth() * 5.0f / 97.0f));
        }
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public long getChipBalance() {
        return chipBalance;
    }

    public void setChipBalance(long n) {

        this.chipBalance = n;

        // Stores the value and then refreshes every actor named cplayerChipBalance. The other
        // balance setters follow the same pattern with their own actor names.
        updateBalanceLabel("cplayerChipBalance" , n);
    }

    public long getStarBalance() {
        return starBalance;
    }

    public void setStarBalance(long n) {

        this.starBalance = n;

        updateBalanceLabel("cplayerStarBalance" , n);
    }

    public long getChipHoldBalance() {
        return chipHoldBalance;
    }

    public void setChipHoldBalance(long chipHoldBalance) {
        this.chipHoldBalance = chipHoldBalance;

        updateBalanceLabel("cplayerChipHoldBalance" , chipHoldBalance);
    }


    public long getStarHoldBalance() {
        return starHoldBalance;
    }

    public void setStarHoldBalance(long starHoldBalance) {
        this.starHoldBalance = starHoldBalance;

        updateBalanceLabel("cplayerStarHoldBalance" , starHoldBalance);
    }


    /**
     * Returns without touching the UI when there is no stage or root; the caller has already
     * stored the field by then.
     */
    private void updateBalanceLabel(String labelName, long n) {


        Stage stage = App.getStage();
        Group root = (stage == null) ? null : stage.getRoot();

        if (root == null) {
            return;
        }

        List<Actor> list = new LinkedList<>();
        UI.findActors(root, labelName, list);

        for (Actor actor : list) {

            // This check stands apart from the chain below, so an AnimatedNumberLabel is still
            // tested against the button and label branches. Within the chain the first matching
            // type wins, and actors of other types are left untouched.
            if (actor instanceof AnimatedNumberLabel) {
                ((AnimatedNumberLabel) actor).setValue(n);
            }

            if (actor instanceof AnimatedNumberButton) {
                ((AnimatedNumberButton)actor).setValue(n);
            }
            else if (actor instanceof TextButton) {
                ((TextButton)actor).setText(StringUtil.formatMoney(n));
            }
            else if (actor instanceof Label) {
                ((Label)actor).setText(StringUtil.formatMoney(n));
            }
        }
    }

    /**
     * @return 玩家可用餘額
     */
    public long getChipAvailableBalance() {
        // Subtracts the held amount from the full balance: 1000 with 300 held gives 700. The
        // result is negative when the hold is larger, so 200 with 300 held gives -100.
        return chipBalance - chipHoldBalance;
    }

    /**
     * @return 星寶可用額度
     */
    public long getStarAvailableBalance() {
        return starBalance - starHoldBalance;
    }


    /**
     * @return 星階等級
     */
    public String getStarLevelCode() {
        return starLevelCode;
    }

    public void setStarLevelCode(String starLevelCode) {
        this.starLevelCode = starLevelCode;
    }



    /**
     * 郵件未讀數量
     */
    public int getMailUnreadCount() {
        return mailUnreadCount;
    }

    /**
     * @param mailUnreadCount 郵件未讀數量
     */
    public void setMailUnreadCount(int mailUnreadCount) {
        this.mailUnreadCount = mailUnreadCount;


        Stage stage = App.getStage();
        Group root = (stage == null) ? null : stage.getRoot();

        if (root == null) {
            return;
        }

        // Unlike the other setters, only the first actor found by this name is updated, and it
        // must be a VisLabel. The badge is hidden whenever the count is 0 or less.
        VisLabel label = (VisLabel) root.findActor("cplayerMailUnreadCount");

        if (label != null) {
            label.setText(String.valueOf(mailUnreadCount));
            label.setVisible(mailUnreadCount > 0);
        }
    }

    public byte getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(byte currentMode) {
        this.currentMode = currentMode;
    }

    public byte getTargetMode() {
        return targetMode;
    }

    public void setTargetMode(byte targetMode) {
        this.targetMode = targetMode;
    }


    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public double getEntranceRate() {
        return entranceRate;
    }

    public void setEntranceRate(double entranceRate) {
        this.entranceRate = entranceRate;
    }

    public double getKickRate() {
        return kickRate;
    }

    public void setKickRate(double kickRate) {
        this.kickRate = kickRate;
    }

    public double getLockRate() {
        return lockRate;
    }

    public void setLockRate(double lockRate) {
        this.lockRate = lockRate;
    }

    public boolean shouldShowLuckyWheel() {
        return shouldShowLuckyWheel;
    }

    public void setShowLuckyWheel(boolean shouldShowLuckyWheel) {
        this.shouldShowLuckyWheel = shouldShowLuckyWheel;
    }

    public int getTableType() {
        return tableType;
    }

    public void setTableType(int tableType) {
        this.tableType = tableType;
    }

    public byte getTableBetAmtId() {
        return tableBetAmtId;
    }

    public void setTableBetAmtId(byte tableBetAmtId) {
        this.tableBetAmtId = tableBetAmtId;
    }

    public static void setTargetUrl(String targetUrl) {
        CPlayer.targetUrl = targetUrl;
    }

    public Map<String, String> getTableAttrs() {
        return tableAttrs;
    }

    /**
     * Stores the given map reference as is, so getTableAttrs returns that same reference.
     */
    public void setTableAttrs(Map<String, String> tableAttrs) {
        this.tableAttrs = tableAttrs;
    }
}
