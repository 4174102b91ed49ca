/*
 * Shows the amount to sign for and hosts a SignatureView that records finger strokes into one
 * Path. Touch input enables OK; Clear resets the path and disables OK again. OK draws the path
 * onto a fresh bitmap, encodes it as a Base64 PNG and passes it to the listener without
 * dismissing. Cancel opens AdminCodeEntryDialog with the menu's admin code, and the cancellation
 * is reported only through that dialog's callback.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

/**
 * Asks the customer to sign for an amount. OK hands the signature to the listener as a Base64
 * PNG (the text stored in OrderPayment.signature); cancelling needs the admin code. The listener
 * dismisses this dialog. It is the one set with setSignatureDialogListener, or else the host
 * activity.
 */
public class SignatureDialog extends DialogFragment {

    private static final String ARG_AMOUNT = "amount";

    public interface SignatureDialogListener {
        void onSignatureEntered(DialogFragment dialog, String signatureFile);

        void onSignatureCancelled(DialogFragment dialog);
    }

    private SignatureDialogListener mListener;
    private SignatureView signatureView;
    /**
     * Shared with SignatureView, which enables it once a stroke is drawn.
     */
    private Button positiveButton;

    public static SignatureDialog newInstance(BigDecimal amount) {
        SignatureDialog dialog = new SignatureDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_AMOUNT, amount);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Lets a dialog (such as the EMV dialog) receive the result instead of the host activity.
     */
    public void setSignatureDialogListener(SignatureDialogListener listener) {
        mListener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_signature, null);
        TextView amountView = view.findViewById(R.id.amount);
        FrameLayout signaturePad = view.findViewById(R.id.signature_pad);
        positiveButton = view.findViewById(R.id.btn_ok);

        // Read back as Serializable and cast; newInstance stored a BigDecimal, so the cast holds
        // for dialogs created through it.
        BigDecimal amount = (BigDecimal) getArguments().getSerializable(ARG_AMOUNT);
        amountView.setText(getString(R.string.label_value_signature_amount,
                DisplayPriceFormatter.format(amount, ShoppingCart.getInstance().getShoppingCartCurrency())));

        // Built in code and added to fill the pad frame, so the drawing area and the exported
        // bitmap take the pad's size.
        signatureView = new SignatureView(getActivity());
        signaturePad.addView(signatureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // OK waits for the first stroke.
        positiveButton.setEnabled(false);

        // No dismiss here; the listener closes the dialog after it has used the signature.
        positiveButton.setOnClickListener(v -> mListener.onSignatureEntered(this, signatureView.toBase64Png()));
        view.findViewById(R.id.btn_clear).setOnClickListener(v -> {
            signatureView.clear();
            positiveButton.setEnabled(false);
        });
        // Cancel closes nothing itself. It shows the admin code dialog and gives it a callback
        // that reports the cancel, so the outcome depends on that dialog calling back.
        view.findViewById(R.id.btn_cancel).setOnClickListener(v ->
                AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getAdminCode(),
                        R.string.dlg_title_admin_code, getString(R.string.admin_code),
                        dialog -> mListener.onSignatureCancelled(this)
                ).show(getFragmentManager(), "CancelSignature"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_signature).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without a listener set beforehand, the host activity must implement
        // SignatureDialogListener, or this cast throws.
        if (mListener == null) {
            mListener = (SignatureDialogListener) activity;
        }
    }

    /**
     * Drawing surface: each finger stroke becomes part of one path, drawn black on white.
     */
    private class SignatureView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint();

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(4f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the first pointer's coordinates are used. Other actions, such as cancel or a
            // second finger going down, return false and draw nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each press starts a new subpath, so separate strokes are not joined by a
                    // line.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    // A tap with no movement still adds a zero-length line at ACTION_UP and turns
                    // OK on.
                    positiveButton.setEnabled(true);
                    break;
                default:
                    return false;
            }
            // Redraws after each change. Returning true from ACTION_DOWN keeps the rest of the
            // gesture coming to this view.
            invalidate();
            return true;
        }

        /**
         * Empties the path, so both the screen and a later toBase64Png show a blank pad.
         */
        void clear() {
            path.reset();
            invalidate();
        }

        /**
         * The signature as it looks on screen, compressed to PNG and Base64-encoded on one line.
         */
        String toBase64Png() {
            // Math.max keeps the bitmap at least 1 by 1, because createBitmap throws for a zero
            // width or height, as before layout.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB bitmap starts transparent, so white is painted first to match the
            // on-screen background under the strokes.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }
}
