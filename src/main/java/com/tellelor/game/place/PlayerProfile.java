/*
 * Decodes one player's profile from an InboundMessage and keeps it for the profile screens. The
 * constructor reads the scalar fields first. It then reads counted blocks in a fixed order:
 * attributes, items, game records, a friendship flag, and achievements. Each block's count comes
 * from a single byte. The nested Item and Achm types hold display data, and once generateButton is
 * called they also hold an image button that opens an info dialog built from that data. Getters
 * hand out the live lists; among this class's own fields, only the friendship flag and the
 * friend-status callback can be changed after construction.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShareMatchCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class PlayerProfile extends PlayerData
{
    /**
     * Code and value pair read as two ASCII strings; the list keeps them in the order the message
     * sent them.
     */
    static class Attr
    {
        String code;
        String value;
    }
    
    /**
     * One profile item; the PlayerProfile constructor fills every field except itemButton, which
     * stays null until generateButton runs.
     */
    static class Item
    {
        String itemImage;
        VisImage itemButton;
        String itemName;
        String itemDesc;
        String itemPosition;
        String itemTour;
        String itemCreated;
        
        /**
         * Builds itemButton from itemImage and attaches a click handler. Each click creates a new
         * dialog that reads the item fields at that moment, so later changes to them show in the
         * next dialog.
         */
        void generateButton() {
            itemButton = App.instance.tc.createExternalImage(itemImage, null, 
                160, 160, 80, 80, false);
            UI.addClickCallback(itemButton, new Callback()
            {
                public void call() {                
                    // The dialog is a single column: the large image, the name, then the
                    // description or tournament line, then the creation time. Labels wrap inside
                    // 440-wide cells, so long text grows downward instead of widening the dialog.
                    App.showDialog(new AppDialog(App.getString("ITEM_INFO"), true) { 
                        @Override protected void createUI(Table table) {
                            table.defaults().space(0);
                            table.add(App.instance.tc.createExternalImage(itemImage, null, 160, 160)).row();
                            
                            VisLabel infoLabel = new VisLabel(itemName, "b-large", new Color(Color.WHITE));
                            infoLabel.setAlignment(Align.center);
                            infoLabel.setWrap(true);
                            table.add(infoLabel).width(440).row();
                            
                            // Tournament items show their grade and tournament instead of the description
                            String desc = (itemTour != null && itemTour.length() > 0)
                                ? App.getString("TOUR_GRADE." + itemPosition) + " - " + itemTour
                                : itemDesc;
                            // With itemPosition "2" and itemTour "Spring Cup", the text is the
                            // string for key TOUR_GRADE.2 followed by " - Spring Cup"; a null or
                            // empty itemTour shows itemDesc instead.
                            infoLabel = new VisLabel(desc, "medium", new Color(0xffff44ff));
                            infoLabel.setAlignment(Align.center);
                            infoLabel.setWrap(true);
                            table.add(infoLabel).width(440).row();
                            
                            // itemCreated is shown exactly as received, with no date formatting,
                            // unlike achmTime in the achievement dialog.
                            table.add(App.getString("ITEM_INFO.TIME") + ": " + itemCreated).padTop(12);
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Per-game statistics read as one block of the message; level arrives as a short and currency
     * as a raw byte.
     */
    static class GameRecord
    {
        String gameCode;
        String zoneName;
        String levelName;
        byte currency;
        int win;
        int lose;
        int draw;
        int level;
        long score;
        long previousScore; 
        long nextScore;
    }
    
    /**
     * Achievement carrying the transaction and game ids that the share callback receives;
     * achmButton stays null until generateButton runs.
     */
    static class Achm
    {
        String achmImage;
        VisImage achmButton;
        String achmName;
        String achmDesc;
        long achmTransId;
        Date achmTime;
        String achmGameId;
        
        /**
         * Same pattern as Item.generateButton, but this dialog also gets a share button when
         * available and a close button.
         */
        void generateButton() {
            achmButton = App.instance.tc.createExternalImage(achmImage, null, 
                160, 160, 80, 80, false);
            UI.addClickCallback(achmButton, new Callback()
            {
                public void call() {                
                    App.showDialog(new AppDialog(App.getString("ACHM_INFO"), true) { 
                        @Override protected void createUI(Table table) {
                            table.defaults().space(0);
                            table.add(App.instance.tc.createExternalImage(achmImage, null, 160, 160)).row();
                            
                            VisLabel infoLabel = new VisLabel(achmName, "b-large", new Color(Color.WHITE));
                            infoLabel.setAlignment(Align.center);
                            infoLabel.setWrap(true);
                            table.add(infoLabel).width(440).row();
                            
                            infoLabel = new VisLabel(achmDesc, "medium", new Color(0xffff44ff));
                            infoLabel.setAlignment(Align.center);
                            infoLabel.setWrap(true);
                            table.add(infoLabel).width(440).row();
                            
                            // Only day, month and year of achmTime are shown; the time of day is
                            // dropped.
                            table.add(App.getString("ACHM_INFO.TIME") + ": " 
                                + App.instance.formatDate(achmTime, "dd/MM/yyyy")).padTop(16);
                                
                            // The match is shared through Facebook, so it is offered only where
                            // the app has it.
                            if (App.instance.getFacebookAuthenticator() != null)
                                addButton("SHARE_ON_FB", 0, new ShareMatchCallback(achmTransId, achmGameId));
                            // CLOSE is added in every case, so the dialog ends with one or two
                            // buttons.
                            addButton("CLOSE", 0, null);
                        }
                    });
                }
            });
        }
    }
    
    private String nickName;
    private String dateOfBirth;
    private String message;
    private String phone;
    private String email;
    private String address;
    private boolean localPlayer;
    private String clubCode;
    private String clubName;
    private String path;
    private String pathName;    
    /**
     * Sized to the attribute count in the constructor; unlike the lists below, it has no
     * initializer.
     */
    private List<Attr> attrs;
    /**
     * These lists start empty at declaration, so a zero count leaves them empty rather than null.
     */
    private LinkedList<Item> items = new LinkedList();
    private LinkedList<Achm> achms = new LinkedList();
    private LinkedList<GameRecord> gameRecords = new LinkedList();
    /**
     * Set from the byte read between the game records and the achievements; toggleFriendOfCPlayer
     * flips it afterwards.
     */
    private boolean friendOfCPlayer;
    /**
     * Null until setFriendStatusCallback is called; this class stores it but never invokes it.
     */
    private ArgCallback<Boolean> friendStatusCallback;
    
    /**
     * Reads every field in the exact order the sender wrote them, so moving, adding or removing
     * one read shifts every later field. Any read exception leaves the constructor, so no partly
     * filled profile is returned.
     */
    public PlayerProfile(long playerId, InboundMessage msg) throws Exception {
        setPlayerId(playerId);
        nickName = msg.readAscii();
        setFullName(msg.readString());
        setAvatar(msg.readAscii());
        // Flags are single bytes where only 1 means true; 0 or any other value gives false.
        setMale(msg.readByte() == 1);
        dateOfBirth = msg.readAscii();
        message = msg.readString();
        setChipBalance(msg.readLong());
        setStarBalance(msg.readLong());
        phone = msg.readAscii();
        email = msg.readAscii();
        address = msg.readString();
        localPlayer = msg.readByte() == 1;
        clubCode = msg.readAscii();
        clubName = msg.readString();
        path = msg.readAscii();
        pathName = msg.readString();
        
        Attr attr;
        // Counts are one byte each, so a block holds at most 127 entries. A negative count makes
        // the ArrayList constructor throw IllegalArgumentException, while the later loops just run
        // zero times.
        int attrCount = msg.readByte();
        attrs = new ArrayList(attrCount);
        for (int i = 0; i < attrCount; i++) {
            attr = new Attr();
            attr.code = msg.readAscii();
            attr.value = msg.readAscii();
            attrs.add(attr);
        }
        
        Item item;
        int itemCount = msg.readByte();
        for (int i = 0; i < itemCount; i++) {
            item = new Item();
            item.itemImage = msg.readAscii();
            item.itemName = msg.readString();
            item.itemDesc = msg.readString();
            item.itemPosition = msg.readAscii();
            item.itemTour = msg.readString();
            item.itemCreated = msg.readAscii();
            items.add(item);
        }
                
        GameRecord record;
        int recordCount = msg.readByte();        
        for (int i = 0; i < recordCount; i++) {
            record = new GameRecord();
            record.gameCode = msg.readAscii();
            record.zoneName = msg.readString();
            record.levelName = msg.readString();
            record.currency = msg.readByte();
            record.win = msg.readInt();
            record.lose = msg.readInt();
            record.draw = msg.readInt();
            // readShort widens to int here, so level stays within -32768 to 32767.
            record.level = msg.readShort();
            record.score = msg.readLong();
            record.previousScore = msg.readLong();
            record.nextScore = msg.readLong();
            gameRecords.add(record);
        }
        
        friendOfCPlayer = msg.readByte() == 1;
        
        Achm achm;
        int acmCount = msg.readByte();
        for (int i = 0; i < acmCount; i++) {
            achm = new Achm();
            achm.achmImage = msg.readAscii();
            achm.achmName = msg.readString();
            achm.achmDesc = msg.readString();
            achm.achmTransId = msg.readLong();
            // The long is taken as milliseconds since the epoch.
            achm.achmTime = new Date(msg.readLong());
            achm.achmGameId = msg.readAscii();
            achms.add(achm);
        }
    }
    
    public String getNickName() {
        return nickName;
    }
    
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getMessage() {
        return message;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }
    
    public boolean isLocalPlayer() {
        return localPlayer;
    }
    
    public String getClubCode() {
        return clubCode;
    }

    public String getClubName() {
        return clubName;
    }

    public String getPath() {
        return path;
    }

    public String getPathName() {
        return pathName;
    }

    /**
     * Getters return the stored lists themselves, so changes made by a caller show up in this
     * profile.
     */
    public List<Attr> getAttrs() {
        return attrs;
    }
    
    public LinkedList<Item> getItems() {
        return items;
    }
    
    public LinkedList<GameRecord> getGameRecords() {
        return gameRecords;
    }
    
    public boolean isFriendOfCPlayer() {
        return friendOfCPlayer;
    }
    
    /**
     * Changes only the local flag; nothing here notifies the server or friendStatusCallback.
     */
    public void toggleFriendOfCPlayer() {
        friendOfCPlayer = !friendOfCPlayer;
    }
    
    public LinkedList<Achm> getAchms() {
        return achms;
    }

    public ArgCallback<Boolean> getFriendStatusCallback() {
        return friendStatusCallback;
    }

    public void setFriendStatusCallback(ArgCallback<Boolean> friendStatusCallback) {
        this.friendStatusCallback = friendStatusCallback;
    }
}
