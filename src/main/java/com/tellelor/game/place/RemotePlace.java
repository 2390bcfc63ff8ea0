package com.tellelor.game.place;

import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;

import java.util.LinkedList;

/**
 * 遠端地方
 */
public abstract class RemotePlace extends Place {

    /**
     * 建構子
     *
     * @param id     ID
     * @param parent 父地方
     */
    public RemotePlace( String id, Place parent ) {
        super( id, parent );
    }

    /**
     * 進入子地方
     *
     * @param id       子地方ID
     * @param param    附加參數
     * @param mode     目標模式
     * @param callback 回呼方法
     * @param silent   是否不通知伺服器
     */
    public void enterChild( final String id, final String param, final byte mode,
                            final Callback callback, final boolean silent ) throws Exception {
        // Silent entry opens the child at once without asking the server. Otherwise the child is
        // built only after the server answers the enter request.
        if ( silent ) {
            this.createChildPlace( id ).open( "left", callback, silent );
        } else {
            this.requestEnterChild( id, param, mode, new Callback() {

                @Override
                public void call() {
                    RemotePlace.this.createChildPlace( id ).open( "left", callback, silent );
                }

            } );
        }
    }

    /**
     * 前往地方
     *
     * @param path     地方路徑
     * @param param    附加參數
     * @param mode     目標模式
     * @param callback 回呼方法
     */
    public void gotoPlace( final String path, final String param, final byte mode,
                           final Callback callback ) throws Exception {
        // The root prefix is joined with a dot unless it is empty. For example, prefix "a" and
        // path "b.c" give "a.b.c", while an empty prefix sends "b.c" as it is.
        String rootPath = this.getPathAsString( 1 );
        this.requestEnterPlace(( !rootPath.isEmpty() ? rootPath + "." : rootPath ) + path,
                param, mode, new Callback() {

                    @Override
                    public void call() throws Exception {
                        RemotePlace.this.silentGotoPlace( path, callback );
                    }

                } );
    }

    /**
     * 安靜地前往地
     *
     * @param path     地方路徑
     * @param callback 回呼方法
     */
    public void silentGotoPlace( final String path, final Callback callback ) throws Exception {
        // 如果當前地不是這個地就關閉它們
        if ( UI.currentPlace != this ) {
            // Collects the places from the current one up to this one, innermost first, so
            // children close before their parents.
            LinkedList< Place > places = new LinkedList<>();
            Place place;
            for ( place = UI.currentPlace; place != null && place != this; place = place.getParent() ) {
                places.add( place );
            }
            // If this place is not an ancestor of the current place, nothing is closed or opened
            // and the callback is never called.
            if ( place != this ) {
                return;
            }
            for ( final Place child : places ) {
                // These closes are silent, so no ENTER_PARENT_PLACE request is sent for them. They
                // go past the table's own close, whose second argument means "force" instead.
                (( RemotePlace ) child ).place_close( null, true );
            }
        }

        // 產生子地方
        int index = path.indexOf( "." );
        // A dotted path is walked one segment at a time. "a.b.c" silently enters "a", then
        // continues with "b.c" from the new current place. Only the last segment is opened with
        // silent set to false. UI.currentPlace must be a RemotePlace at each step, or the cast
        // throws.
        if ( index >= 0 ) {
            final String id = path.substring( 0, index );
            final String subPath = path.substring( index + 1 );
            (( RemotePlace ) UI.currentPlace ).enterChild( id, "", App.MODE_PLAY, new Callback() {

                @Override
                public void call() throws Exception {
                    (( RemotePlace ) UI.currentPlace ).silentGotoPlace( subPath, callback );
                }

            }, true );
        } else {
            (( RemotePlace ) UI.currentPlace ).createChildPlace( path ).open( "left", callback, false );
        }
    }

    @Override
    public void close( final Callback callback, final boolean silent ) throws Exception {
        String id = this.getId();
        // Only a non-silent close of a place with a non-empty id tells the server first. A place
        // with a null or empty id closes locally.
        if ( id != null && !id.isEmpty() && !silent ) {
            this.requestEnterParent( new Callback() {

                @Override
                public void call() throws Exception {
                    RemotePlace.super.close( callback, silent );
                }

            } );
        } else {
            super.close( callback, silent );
        }
    }

    /**
     * Closes through the base class and never sends a server request, whatever silent is.
     */
    public void place_close( final Callback callback, final boolean silent ) throws Exception {
        super.close( callback, silent );
    }

    /**
     * 要求進入地
     *
     * @param id       地路徑
     * @param param    附加參數
     * @param mode     目標模式
     * @param callback 回呼方法
     */
    public void requestEnterPlace( String id, String param, byte mode,
                                   Callback callback ) throws Exception {
        this.requestEnter( "ENTER_PATH_PLACE", id, param, mode, callback );
    }

    /**
     * 要求進入子地
     *
     * @param id       地ID
     * @param param    附加參數
     * @param mode     目標模式
     * @param callback 回呼方法
     */
    public void requestEnterChild( String id, String param, byte mode,
                                   Callback callback ) throws Exception {
        this.requestEnter( "ENTER_CHILD_PLACE", id, param, mode, callback );
    }

    /**
     * 要求進入兄弟地
     *
     * @param id       地ID
     * @param param    附加參數
     * @param mode     目標模式
     * @param callback 回呼方法
     */
    public void requestEnterSibling( String id, String param, byte mode,
                                     Callback callback ) throws Exception {
        this.requestEnter( "ENTER_SIBLING_PLACE", id, param, mode, callback );
    }

    /**
     * 要求進入父地
     *
     * @param callback 回呼方法
     */
    public void requestEnterParent( final Callback callback ) throws Exception {
        OutboundMessage outbound = new OutboundMessage( "ENTER_PARENT_PLACE" );
        // This message carries a single empty string before the mode byte, instead of an id and a
        // parameter.
        outbound.writeString( "" );
        this.requestEnter( App.MODE_VIEW, outbound, callback );
    }

    /**
     * Message layout: ASCII id, then the string parameter, then the mode byte added by
     * requestEnter.
     */
    private void requestEnter( String type, String id, String param, byte mode,
                               Callback callback ) throws Exception {
        OutboundMessage outbound = new OutboundMessage( type );
        outbound.writeAscii( id );
        outbound.writeString( param );
        this.requestEnter( mode, outbound, callback );
    }

    /**
     * 要求進入
     *
     * @param mode     目標模式
     * @param outbound 送出的訊息
     * @param callback 回呼方法
     */
    public void requestEnter( final byte mode, OutboundMessage outbound,
                              final Callback callback ) throws Exception {
        // The current mode is set to MODE_VIEW before it is written. So the mode byte sent is
        // always MODE_VIEW, and the target mode is only stored on the player.
        App.getCPlayer().setCurrentMode( App.MODE_VIEW );
        App.getCPlayer().setTargetMode( mode );
        outbound.writeByte( App.getCPlayer().getCurrentMode() );
        App.send( outbound, new ResponseProcessor() {

            @Override
            public void process( InboundMessage inbound ) throws Exception {
                // The first byte of the reply is stored as the currency before the callback runs.
                // With a null callback, only the currency is updated.
                App.getCPlayer().setCurrency( inbound.readByte() );
                if ( callback != null ) {
                    callback.call();
                }
            }

        }, false, true );
    }

    /**
     * 產生子地方
     *
     * @param childId 子地方ID
     * @return Place
     */
    public Place createChildPlace( String childId ) {
        // Returns null here, so enterChild and silentGotoPlace throw a NullPointerException on
        // open unless a subclass overrides this.
        return null;
    }

}
