/*
 * Views whose content is positioned by a transformation matrix within a sized box.
 */
package com.velrotor.reader.view;

import android.graphics.Matrix;

public interface MatrixView {
	Matrix getTransformationMatrix();
	void setTransformationMatrix(Matrix matrix);
	void setTransformationMatrix(Matrix matrix, boolean useCachedBitmap);
	int getBoxWidth();
	int getBoxHeight();
}
