package com.solrotra.sdk.msa;

public final class R {
    private R(){}
}
