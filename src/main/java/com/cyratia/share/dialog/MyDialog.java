/*
 * Builds an AlertDialog whose message and positive/negative button text sizes can be set in sp.
 * The sizes are kept on the builder and applied only in show(), once the dialog's views exist.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

/**
 * An AlertDialog.Builder with a title and the text sizes (in sp) of its message and buttons.
 */
public class MyDialog extends AlertDialog.Builder {

    /**
     * Sizes are in sp, and a value of 0 or below leaves the theme's size in place.
     */
    float message_text_size = 0;
    float button_text_size = 0;
    //---------------------------------------------------------------------------------------------------
    public MyDialog(Context context, String title){
        super(context);
        setTitle(title);
    }
    //---------------------------------------------------------------------------------------------------
    public void setMessageTextSize(float size){
        message_text_size = size;
    }

    public void setButtonTextSize(float size){
        button_text_size = size;
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    public AlertDialog show(){
        // super.show() must run first, because the message view and the buttons are looked up on
        // the shown dialog and can be null before that.
        AlertDialog dialog = super.show();
        TextView message = dialog.findViewById(android.R.id.message);
        // The message view can be null when no message was set.
        if(message!=null && message_text_size>0)
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, message_text_size);
        // Only the positive and negative buttons are resized, and the neutral button keeps its
        // theme size.
        if(button_text_size>0){
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(button!=null)
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, button_text_size);
            button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(button!=null)
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, button_text_size);
        }
        return dialog;
    }
}
