/*
 * Holds a card's base size and its derived sizes at large, normal, small and extra-small scales,
 * plus the hooks subclasses use to supply textures and create cards.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public abstract class PCCardSprite<C extends PCCard> {
    public int w, h, hw, hh;
    public int lW, lH, lHW, lHH;
    public int nW, nH, nHW, nHH;
    public int sW, sH, sHW, sHH;
    public int xsW, xsH, xsHW, xsHH;
    public float lScale, nScale, sScale, xsScale;

    /**
     * Must run before any size field is read. Halves use integer division first, so odd sizes
     * round down: w 75 gives hw 37, and a 0.6 scale gives lW 45 and lHW 22.
     */
    public void init(int w, int h, float largeScale, float normalScale, float smallScale, float extraSmallScale){
        this.w = w;
        this.h = h;
        hw = Math.round(this.w / 2);
        hh = Math.round(this.h / 2);
        lScale = largeScale;
        lW = Math.round(w * lScale);
        lH = Math.round(h * lScale);
        lHW = Math.round(lW / 2);
        lHH = Math.round(lH / 2);
        nScale = normalScale;
        nW = Math.round(w * nScale);
        nH = Math.round(h * nScale);
        nHW = Math.round(nW / 2);
        nHH = Math.round(nH / 2);
        sScale = smallScale;
        sW = Math.round(w * sScale);
        sH = Math.round(h * sScale);
        sHW = Math.round(sW / 2);
        sHH = Math.round(sH / 2);
        xsScale = extraSmallScale;
        xsW = Math.round(w * xsScale);
        xsH = Math.round(h * xsScale);
        xsHW = Math.round(xsW / 2);
        xsHH = Math.round(xsH / 2);
    }

    public abstract TextureRegion getRegion(int index);
    public abstract C createCard(byte id, boolean faceUp);
}
