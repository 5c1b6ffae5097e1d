package com.dratevio.clubtotalgaz.Repository;

import android.content.Context;

public final class TransactionRepository_
    extends TransactionRepository
{

    private Context context_;

    private TransactionRepository_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Builds a new instance on every call; no instance is shared.
     */
    public static TransactionRepository_ getInstance_(Context context) {
        return new TransactionRepository_(context);
    }

    private void init_() {
    }

    /**
     * Replaces the held context and runs init_ again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
