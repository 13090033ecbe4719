/*
 * Builds a confirmation dialog. The setters store a title, a message and two button labels with
 * their listeners. The first show() creates an AlertDialog and replaces its window content with an
 * inflated custom layout. The nested DialogView reads the stored values once, in its constructor,
 * so button text and listeners must be set before the first show(). The title and message setters
 * also update the live view afterwards. Later show() calls redisplay the same AlertDialog instead
 * of building a new one, and either button dismisses the dialog before calling its listener.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.fantasyfont.R;

public class MaterialDialog {
    private final Context context;
    /**
     * Set to true on the first show(); from then on show() reuses dialog instead of building
     * another DialogView.
     */
    private boolean shown = false;
    private DialogView dialogView;
    private CharSequence title;
    private CharSequence message;
    private String positiveText;
    private String negativeText;
    private OnPositiveClickListener positiveListener;
    private OnNegativeClickListener negativeListener;
    /**
     * Created inside DialogView's constructor and null until the first show(), which is why
     * isShowing and dismiss check it first.
     */
    private AlertDialog dialog;

    public interface OnPositiveClickListener {
        public void onClick(View v);
    }

    public interface OnNegativeClickListener {
        public void onClick(View v);
    }

    public MaterialDialog(Context context) {
        this.context = context;
    }

    /**
     * On the first call, the DialogView constructor shows the dialog itself. Only repeat calls go
     * through dialog.show() directly.
     */
    public void show() {
        if (!shown) {
            dialogView = new DialogView();
        } else {
            dialog.show();
        }
        shown = true;
    }

    public boolean isShowing(){
        if(dialog != null){
            return dialog.isShowing();
        }

        return false;
    }

    public void dismiss(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * Before the first show() only the field changes, and DialogView copies it when it is built.
     * After that, the visible title is updated too.
     */
    public MaterialDialog setTitle(CharSequence title){
        this.title = title;
        if (dialogView != null) {
            dialogView.setTitle(title);
        }
        return this;
    }

    public MaterialDialog setMessage(CharSequence message){
        this.message = message;
        if (dialogView != null) {
            dialogView.setMessage(message);
        }
        return this;
    }

    /**
     * Read only while DialogView is being built, so calling this after the first show() changes no
     * button.
     */
    public MaterialDialog setPositiveButton(String text, final OnPositiveClickListener listener){
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public MaterialDialog setNegativeButton(String text, final OnNegativeClickListener listener){
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    /**
     * Null and "" are treated alike, so a button with either label is never made visible or given
     * a click handler.
     */
    private boolean isEmptyText(String text) {
        if(text == null || text.isEmpty()){
            return true;
        }
        return false;
    }

    private class DialogView {
        private final Window window;
        private final TextView titleView;
        private final TextView messageView;
        private final LinearLayout buttonLayout;

        /**
         * show() runs before setContentView and the window calls, and the AlertDialog's own
         * content is then replaced by the inflated layout.
         */
        private DialogView() {
            dialog = new AlertDialog.Builder(context).create();
            dialog.show();
            // flags are changed before setContentView so the input method can be used in the dialog
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
            window = dialog.getWindow();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_material_dialog, null);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            window.setBackgroundDrawableResource(R.drawable.material_card);
            window.setContentView(view);
            titleView = window.findViewById(R.id.title);
            messageView = window.findViewById(R.id.message);
            buttonLayout = window.findViewById(R.id.buttonLayout);

            Button btnPos = buttonLayout.findViewById(R.id.btn_p);
            Button btnNeg = buttonLayout.findViewById(R.id.btn_n);

            // The unqualified setTitle and setMessage calls here resolve to DialogView's own
            // methods, while title and message name the outer MaterialDialog fields.
            if(MaterialDialog.this.title != null){
                setTitle(title);
            }

            if(MaterialDialog.this.message != null){
                setMessage(message);
            }

            if(!isEmptyText(positiveText)){
                btnPos.setVisibility(View.VISIBLE);
                btnPos.setText(positiveText);
                btnPos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing first means the dialog is already closing when the listener
                        // runs, even if the listener throws.
                        dialog.dismiss();
                        if(positiveListener != null){
                            positiveListener.onClick(view);
                        }
                    }
                });
            }

            if(!isEmptyText(negativeText)){
                btnNeg.setVisibility(View.VISIBLE);
                btnNeg.setText(negativeText);
                btnNeg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if(negativeListener != null){
                            negativeListener.onClick(view);
                        }
                    }
                });
            }

            // Touches outside the dialog do not close it, but back cancels it. Cancelling runs
            // neither button listener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
        }

        public void setTitle(CharSequence text){
            titleView.setText(text);
        }

        /**
         * Guarded against a layout without R.id.message. setTitle has no such guard, so the layout
         * must contain R.id.title.
         */
        public void setMessage(CharSequence text){
            if (messageView != null) {
                messageView.setText(text);
            }
        }
    }
}
