package com.transsion.calculator;

import java.util.List;

/** Told the entries a list filter has kept, once they are shown. */
public interface ResultCallback {
    void onResult(List<String> result);
}
