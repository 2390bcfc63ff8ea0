package com.tellelor.game.place;

/**
 * One post of the event notifications; preview is the address its join button opens. The
 * category is the key the dialog files the post under, and the last field of the reply is not
 * shown, so neither is kept here.
 */
class Posts {
    final String title;
    final String createdStr;
    final String content;
    final String preview;

    Posts(String category, String title, String createdStr, String content, String preview, String extra) {
        this.title = title;
        this.createdStr = createdStr;
        this.content = content;
        this.preview = preview;
    }
}
