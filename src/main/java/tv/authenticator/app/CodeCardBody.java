/*
 * Lays out a current and a next code, and after each layout pass moves the next code vertically so
 * both share one text baseline. Each baseline is measured in this layout's coordinates by adding
 * the view's own top and its parent's top.
 */
package tv.authenticator.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CodeCardBody extends LinearLayout {
    public TextView currentCode;
    public TextView nextCode;
    /**
     * Clipping is off so that children moved by translation can still draw past this layout's
     * bounds and padding.
     */
    public CodeCardBody(Context c){ super(c); setClipChildren(false); setClipToPadding(false); }
    // Shifts the next code so its baseline lines up with the current code's baseline.
    @Override protected void onLayout(boolean changed,int l,int t,int r,int b){ super.onLayout(changed,l,t,r,b); if(currentCode==null || nextCode==null) return; int currentBaseline=currentCode.getBaseline(), nextBaseline=nextCode.getBaseline(); if(currentBaseline>=0 && nextBaseline>=0) nextCode.setTranslationY((currentBaseline+((View)currentCode.getParent()).getTop()+currentCode.getTop())-(nextBaseline+((View)nextCode.getParent()).getTop()+nextCode.getTop())); }
}
