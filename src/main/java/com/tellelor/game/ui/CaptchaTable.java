/*
 * Captcha row for a form, made of a required text field, the captcha image and a square refresh
 * button. Adding the table to a stage requests an image of the configured size over the app's
 * shared web socket. The reply carries the image bytes and a client id. The bytes become a texture
 * shown in the image, and getClientId then returns the id. Removing the table from the stage
 * disposes the texture.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.AbstractWebSocketClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class CaptchaTable extends VisTable {

    private VisImage captchaImage;
    private VisValidatableTextField captchaField;
    /**
     * Owned by this table: it is replaced on each new captcha and disposed when the table leaves
     * the stage.
     */
    private Texture captchaTexture;
    private int imageWidth;
    private int imageHeight;
    /**
     * Id from the last captcha reply; it is 0 until a reply arrives.
     */
    private long clientId;

    public CaptchaTable(FormValidator validator, final int imageWidth, final int imageHeight, int textFieldHeight) {
        captchaImage = new VisImage(App.getDrawable("white"));
        captchaField = new VisValidatableTextField("");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        captchaField.setMessageText(App.getString("CAPTCHA"));
        // The form validator rejects the form while the field is empty.
        validator.notEmpty(captchaField, App.getString("REQUIRED"));
        defaults().space(7f);
        add(captchaField).height(textFieldHeight).growX();
        add(captchaImage).width(imageWidth).height(imageHeight);
        VisImageButton refreshButton = new VisImageButton(App.getDrawable("ic_refresh"));
        App.addClickCallback(refreshButton, new Callback() {
            @Override
            public void call() throws Exception {
                updateCaptcha();
            }
        });
        // Square button whose side equals the image height.
        add(refreshButton).size(imageHeight);
    }

    public String getText() {
        return captchaField.getText();
    }

    public void updateCaptcha() {
        // Off stage nothing is requested; setStage starts the fetch once the table is added.
        if (getStage() == null) return;
        try {
            // The old answer and image are cleared first, so neither from the previous captcha
            // shows while the request is out.
            captchaField.setText("");
            captchaImage.setDrawable(App.getDrawable("white"));
            openWebSocket(new ArgCallback<AbstractWebSocketClient>() {

                @Override
                public void call(AbstractWebSocketClient webSocketClient) throws Exception {

                    OutboundMessage out = new OutboundMessage("GET_CAPTCHA_IMAGE");
                    // The requested pixel size is the on-screen size passed to the constructor.
                    out.writeInt(imageWidth);
                    out.writeInt(imageHeight);

                    webSocketClient.send(out, new ResponseProcessor() {
                        @Override
                        public void process(InboundMessage in) throws Exception {
                            // The reply is read in order: the image bytes first, then the client
                            // id.
                            final byte[] imageBytes = in.readBytes();
                            clientId = in.readLong();

	                            // The previous texture is released before the new one is made.
	                            if (captchaTexture != null) {
                                captchaTexture.dispose();
                            }

                            App.instance.createPixmap(imageBytes, new ArgCallback<Pixmap>() {
                                @Override
                                public void call(Pixmap pixmap) {
                                    // The stage is checked again because the table may have been
                                    // removed before this callback runs.
                                    if (getStage() != null) {
                                        captchaTexture = new Texture(pixmap);
                                        captchaTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                                        captchaImage.setDrawable(new TextureRegionDrawable(new TextureRegion(captchaTexture)));
                                    }
                                    // Disposed in both cases, because a Texture built from a
                                    // Pixmap keeps its own uploaded copy of the pixels.
                                    pixmap.dispose();
                                }
                            });

                            closeWebSocket();
                        }
                    }, true, false);
                }
            });
        } catch (Exception ex) {
            App.handleException(ex);
        }
    }

    @Override
    public void setStage(Stage stage) {
        super.setStage(stage);
        // Removal frees the texture; being added fetches a fresh captcha.
        if (stage == null) {
            if(captchaTexture!=null){
                captchaTexture.dispose();
            }
            closeWebSocket();
        } else {
            updateCaptcha();
        }
    }

    public void openWebSocket(ArgCallback<AbstractWebSocketClient> callback) throws Exception { 
		// Hands the callback the app-wide connection at once; nothing is opened here.
		callback.call(getWebSocket());
    }

    public void closeWebSocket() {
    }

    public AbstractWebSocketClient getWebSocket() {
        return App.instance.ws;
    }

    /**
     * @return the clientId
     */
    public long getClientId() {
        return clientId;
    }
}
