/*
 * Dialog click listener with three shared instances for kinds 0, 1 and 2; every kind reaches an
 * empty branch, so a click does nothing beyond the dialog's own handling.
 */
package app.listeners;

import android.content.DialogInterface;

public final class ConstantClickListener implements DialogInterface.OnClickListener {
    public static final ConstantClickListener first = new ConstantClickListener(0);
    public static final ConstantClickListener second = new ConstantClickListener(1);
    public static final ConstantClickListener third = new ConstantClickListener(2);

    /**
     * Only compared in the switch; any value above 1 goes to the default branch, which is empty
     * like the rest.
     */
    public final int kind;

    public ConstantClickListener(final int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }
}
