/*
 * Full-screen dialog with the welcome layout and the same loading GIF, shown by runGame after the
 * game view is set and dismissed once the script sends a closeWelcome message. Its constructor
 * stretches the window to match the screen, anchored at the top; a null window keeps its default
 * size.
 */
package com.drarotia.sanguoEN;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class WelcomeWin extends Dialog{
    private final View contentView;

    public WelcomeWin(Context ctx) {
        super(ctx, R.style.Theme_welcom);
        contentView = LayoutInflater.from(ctx).inflate(R.layout.activity_welcome,null);
        setContentView(contentView);
        ImageView iv = findViewById(R.id.iv_loading);
        Glide.with(contentView).asGif().load(R.drawable.loading).into(iv);

        Window win= getWindow();
        if(win!=null) {
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.TOP;
            win.setAttributes(lp);
        }
    }


}
