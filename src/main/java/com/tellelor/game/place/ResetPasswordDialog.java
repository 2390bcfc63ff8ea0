/*
 * Runs a two-step password reset over a short-lived WebSocket. The GET_OTP button sends a
 * RESET_PASSWORD request with stage byte 1 and the login name, and on success moves the dialog to
 * phase 2, where the OTP field is validated as well. EXECUTE validates the form, then sends stage
 * byte 2 with the login name and OTP text. A successful reply carries a new password, which is
 * shown in a separate alert before this dialog hides. Every request first goes through
 * openWebSocket, which drops any earlier connection, and every response handler closes the
 * connection again before acting on the result.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.AbstractWebSocketClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

/**
 * 重設密碼對話框
 */
public class ResetPasswordDialog extends AppDialog implements Callback {

    /** 登入名稱欄位 */
    private VisValidatableTextField nickNameField;

    /** 登入名稱驗證 */
    private FormValidator nickNameValidator;

    /** 動態密碼欄位 */
    private VisValidatableTextField otpField;

    /** 動態密碼驗證 */
    private FormValidator otpValidator;

    /** 傳送動態密碼簡訊語法 */
    private String otpSyntax;

    /** CPlayer 手機號碼 */
    private String cplayerPhone;

    /** 傳送動態密碼簡訊門號 */
    private String otpServiceNumber;

    /** 動態密碼簡訊語法發送階段 1:取得動態密碼 2:檢查動態密碼 */
    private int phase;

    /** WebSocket */
    private AbstractWebSocketClient websocket;

    /**
     * 建構子
     */
    public ResetPasswordDialog() {
        // The fields and validators are built here, once, so rebuilding the form later reuses the
        // same widgets and keeps whatever the user typed.
        super( App.getString( "RESET_PASSWORD" ), false );
        // 欄位初始
        this.phase = 1;
        // No connection exists until a request is made, and closeWebSocket treats null as nothing
        // to close.
        this.websocket = null;
        this.nickNameField = new VisValidatableTextField( "" );
        // Each field has its own FormValidator, so the OTP rule can be checked only in phase 2
        // without blocking the phase-1 request.
        this.nickNameValidator = new FormValidator( null );
        this.otpField = new VisValidatableTextField( "" );
        this.otpValidator = new FormValidator( null );

        // 登入名稱設定
        this.nickNameField.setMessageText( App.getString( "LOGIN_NAME" ) );
        this.nickNameValidator.notEmpty( this.nickNameField, App.getString( "REQUIRED" ) );
        // Login names must be 4 to 30 characters long, and the same two bounds are passed into the
        // LENGTH_VIOLATED message.
        this.nickNameValidator.length( this.nickNameField, 4, 30,
                App.getString( "LENGTH_VIOLATED", "4", "30" ) );

        // 動態密碼設定
        this.otpField.setMessageText( App.getString( "RESET_PASSWORD.OTP" ) );
        // The OTP is only required to be non-empty; its length and content are not checked on this
        // side.
        this.otpValidator.notEmpty( this.otpField, App.getString( "REQUIRED" ) );
    }

    /**
     * The dialog registers itself as the EXECUTE callback, so pressing EXECUTE runs call() below.
     */
    @Override
    protected void createUI( Table contentTable ) {
        // 按鈕產生
        this.addButton( "EXECUTE", 1, this );
        this.addButton( "CANCEL", 2, new Callback() {

            @Override
            public void call() throws Exception {
                // In phase 1, CANCEL simply hides the dialog. In phase 2 it rebuilds the login
                // form instead, so the user can request a new code.
                if ( ResetPasswordDialog.this.phase == 1 ) {
                    ResetPasswordDialog.this.hide(); // 隱藏話框
                }
                else {
                    ResetPasswordDialog.this.cancel();
                    ResetPasswordDialog.this.phase = 1; // 回到第一階段
                    ResetPasswordDialog.this.showNickNameForm(); // 重新來
                }
            }

        } );

        // 顯示表單
        this.showNickNameForm();
    }

    /**
     * 顯示登入名稱表單
     */
    private void showNickNameForm() {
        Table contentTable = this.getContentTable();
        // The children are cleared first so that a rebuild triggered by CANCEL replaces the rows
        // instead of stacking a second copy under the first.
        contentTable.clearChildren();
        contentTable.add( new VisLabel( App.getString( "OTP_NOTE" ), "b-medium", Color.RED ) )
                .left().row();
        contentTable.add( new VisLabel( App.getString( "LOGIN_NAME" ), "input" ) ).left().row();
        contentTable.add( this.nickNameField ).width( 520 ).height( 60 ).fillX().growX().row();

        // 動態密碼按鈕產生
        VisTextButton otpButton = new VisTextButton( App.getString( "GET_OTP" ), "btn_blue" );
        VisTable subTable = new VisTable();
        // The OTP button and the OTP field each take half of subTable's width and sit side by side
        // in one 520-wide row.
        subTable.add( otpButton ).width( Value.percentWidth( 0.5f, subTable ) );

        UI.addClickCallback( otpButton, new Callback() {

            @Override
            public void call() throws Exception {
                try {
                    // An exception thrown while opening the connection lands in the catch and
                    // shows CONNECT_FAIL. The request itself is only built once
                    // createWebSocketClient invokes the callback.
                    ResetPasswordDialog.this.openWebSocket( new ArgCallback< AbstractWebSocketClient >() {

                        @Override
                        public void call( AbstractWebSocketClient arg ) throws Exception {
                            OutboundMessage outbound = new OutboundMessage( "RESET_PASSWORD" );
                            outbound.writeByte(( byte ) 1 ); // 階段 1
                            // Stage 1 sends the same three fields as stage 2, with an empty string
                            // where the OTP would go.
                            outbound.writeAscii( ResetPasswordDialog.this.nickNameField.getText() );
                            outbound.writeAscii( "" );
                            ResetPasswordDialog.this.websocket.send( outbound, new ResponseHandler() {

                                @Override
                                public boolean handle( InboundMessage inbound,
                                                       boolean success ) throws Exception {
                                    // The connection is closed before the result is examined, so
                                    // each request runs on its own connection.
                                    ResetPasswordDialog.this.closeWebSocket();
                                    if ( success ) {
                                        // From here on EXECUTE checks the OTP too.
                                        ResetPasswordDialog.this.phase = 2;
                                        UI.alert( App.getString( "OTP_HAS_BEEN_SENT" ), UI.ALERT_GENERAL );
                                    }
                                    // The success flag is handed back unchanged to whatever
                                    // invoked handle.
                                    return success;
                                }

                            }, true, true );
                        }

                    } );
                } catch ( Exception e ) {
                    UI.alert( App.getString( "CONNECT_FAIL" ), UI.ALERT_GENERAL );
                }
            }

        } );
        subTable.add( this.otpField ).width( Value.percentWidth( 0.5f, subTable ) );
        contentTable.add( subTable ).width( 520 ).height( 60 ).fillX().growX().row();
        // Resetting the phase here means that any rebuild of the form forgets that a code was
        // already sent.
        this.phase = 1;
    }

    @Override
    public void call() throws Exception {
        // 驗證通過才執行
        this.cancel();
        // The login name is checked in both phases. An early return sends nothing and leaves the
        // phase unchanged.
        this.nickNameValidator.validate();
        if ( this.nickNameValidator.isFormInvalid() ) {
            return;
        }

        // 動態密碼跟進
        if ( this.phase == 2 ) {
            // In phase 1 this block is skipped, so the stage-2 request carries whatever the OTP
            // field holds, which may be empty.
            this.otpValidator.validate();
            if ( this.otpValidator.isFormInvalid() ) {
                return;
            }
        }

        try {
            this.openWebSocket( new ArgCallback< AbstractWebSocketClient >() {

                @Override
                public void call( AbstractWebSocketClient arg ) throws Exception {
                    OutboundMessage outbound = new OutboundMessage( "RESET_PASSWORD" );
                    outbound.writeByte(( byte ) 2 ); // 階段 2
                    outbound.writeAscii( ResetPasswordDialog.this.nickNameField.getText() );
                    outbound.writeAscii( ResetPasswordDialog.this.otpField.getText() );
                    ResetPasswordDialog.this.websocket.send( outbound, new ResponseHandler() {

                        @Override
                        public boolean handle( InboundMessage inbound,
                                               boolean success ) throws Exception {
                            ResetPasswordDialog.this.closeWebSocket();
                            if ( success ) {
                                // On success, the reply body is the new password as an ASCII
                                // string. It is substituted for the $password$ token in the
                                // localized completion message.
                                String password = inbound.readAscii();
                                final String message = StringUtil
                                        .replaceAll( App.getString( "RESET_PASSWORD.COMPLETE" ),
                                                "$password$", password );
                                // 密碼通知
                                App.showDialog( new AppDialog( App.getString( "ALERT" ), true ) {

                                    @Override
                                    protected void createUI( Table contentTable ) {
                                        // The OK button gets a null callback and only dismisses
                                        // the alert.
                                        this.addButton( "OK", 1, null );
                                        VisLabel label = new VisLabel( message, "m-medium" );
                                        label.setWrap( true );
                                        // The label wraps inside a fixed width of 448, so a long
                                        // message grows downward instead of widening the alert.
                                        contentTable.add( label ).width( 448 );
                                    }

                                } );

                                // 隱藏說話框
                                ResetPasswordDialog.this.hide();
                            }
                            return success;
                        }

                    }, true, true );
                }

            } );
        } catch ( Exception e ) {
            UI.alert( App.getString( "CONNECT_FAIL" ), UI.ALERT_GENERAL );
        }
    }

    /**
     * Any previous connection is closed first, and the new client is stored in websocket. The
     * request code above sends through that field, not through the client passed to the callback.
     */
    public void openWebSocket( final ArgCallback< AbstractWebSocketClient > callback )
            throws Exception {
        // 關閉舊的 WebSocket
        this.closeWebSocket();

        // 產生 WebSocket
        this.websocket = App.instance.createWebSocketClient( new ArgCallback< AbstractWebSocketClient >() {

            @Override
            public void call( AbstractWebSocketClient arg ) throws Exception {
                callback.call( arg );
            }

        } );
    }

    /**
     * 關閉 WebSocket
     */
    public void closeWebSocket() {
        // The client is paused before it is closed. The field is then cleared, which makes
        // repeated calls no-ops and lets openWebSocket call this unconditionally.
        if ( this.websocket != null ) {
            this.websocket.pause();
            this.websocket.close();
            this.websocket = null;
        }
    }

}
