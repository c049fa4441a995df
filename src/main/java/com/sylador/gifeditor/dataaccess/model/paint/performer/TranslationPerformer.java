/*
 * Pans the view instead of painting: each drag progress event moves the PaintView's canvas by the
 * drag delta and redraws it, while the other callbacks do nothing, no preview exists and no
 * command is produced.
 */
package com.sylador.gifeditor.dataaccess.model.paint.performer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.sylador.gifeditor.dataaccess.model.paint.command.PaintCommand;
import com.sylador.gifeditor.view.paintview.PaintView;

public class TranslationPerformer extends PaintPerformer{
	private PaintView paintView;


	public void setPaintView(PaintView view){
		paintView=view;
	}

	@Override
	public void onStartDraw(Bitmap destBitmap, PointF fromPos) {

	}

	@Override
	public void onDrawProgress(Bitmap destBitmap, PointF fromPos, PointF toPos) {
		// setPaintView must be called before the first drag, or paintView is null here.
		paintView.translateCanvas(toPos.x-fromPos.x, toPos.y - fromPos.y);
		paintView.invalidate();
	}

	@Override
	public PaintCommand drawFinish(Bitmap destBitmap, PointF fromPos, PointF toPos) {
		return null;
	}

	@Override
	public void drawPreview(Canvas canvas) {

	}

	@Override
	public boolean hasPreview() {
		return false;
	}

	@Override
	public void reset() {

	}

}
