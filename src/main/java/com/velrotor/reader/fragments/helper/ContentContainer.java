/*
 * An ImageContainer that also supplies subtitle and content text for a context.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;

public interface ContentContainer extends ImageContainer {

    String getSubTitle(Context context);
    String getContent(Context context);

}
