/*
 * Label-print screen that keeps all of LabelPrint's behaviour unchanged.
 */
package kr.co.brararen.knterm.biz.item;

import android.content.Context;

import kr.co.brararen.knterm.biz.LabelPrint;

public class DistShowCard extends LabelPrint {

    public DistShowCard(Context context) {
        super(context);
    }
}
