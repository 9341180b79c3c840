/*
 * Label-print screen that inherits all of its behaviour from LabelPrint.
 */
package kr.co.brararen.knterm.biz.item;

import android.content.Context;

import kr.co.brararen.knterm.biz.LabelPrint;

public class ShowCard extends LabelPrint {

    public ShowCard(Context context) {
        super(context);
    }
}
