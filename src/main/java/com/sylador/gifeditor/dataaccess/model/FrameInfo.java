/*
 * Represents one frame of a project: an image file in the project directory, stored in JSON only
 * by its file name. At run time it holds up to three bitmaps. The base is the loaded or committed
 * image, the working copy holds applied edits, and the edit buffer is scratch space for drawing in
 * progress. Edits are PaintCommands kept in a fixed-length history. edit draws onto the working
 * copy, undo rebuilds it from the base and replays, and when the history is full the oldest
 * command is folded into the base. As a SmartHeap container the frame is loaded by
 * createOrGetContainedObject, measured by getContainedObjectSize and released by
 * recycleContainedObject. initEditsHistory must run before editing, and applyAndFreeHistory
 * commits the working copy.
 */
package com.sylador.gifeditor.dataaccess.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ThumbnailUtils;
import android.os.Build;

import com.sylador.gifeditor.Config;
import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.dataaccess.model.paint.command.PaintCommand;
import com.sylador.gifeditor.utils.BitmapUtils;
import com.sylador.gifeditor.utils.SmartHeap;
import com.sylador.gifeditor.view.paintview.PaintView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameInfo implements Serializable, SmartHeap.ObjectContainer<Bitmap>, PaintView.BitmapSource {
	/**
	 * Thumbnails are at most 48 pixels per side.
	 */
	private static final int DEFAULT_THUMBNAIL_SIZE = 48;
	private static final long serialVersionUID = -7428548085197237695L;
	private static final String FILE_NAME_KEY = "fileName";
    public String fileName;
    public Project project;
    private transient boolean needLoadMutableBitmap = false;
    private transient boolean needAutoSaveOnRecycle = false;
    private transient boolean canBeAutoRecycled = true;

    private transient Bitmap baseBitmap = null;
    private transient Bitmap lastChangesBitmap = null;
    private transient Bitmap editBuffer = null;
    /**
     * Fixed length from the config; null means no editing session, as hasHistory reports.
     */
    private transient PaintCommand[] editsHistory;
    /**
     * Index of the last applied command, or -1 for none. maxActualHistoryFrameIndex marks the last
     * command that redo can reach.
     */
    private transient int currentHistoryFrame = -1;
    private transient int maxActualHistoryFrameIndex = -1;

    /**
     * One Canvas is reused by retargeting it with setBitmap, so a canvas returned by
     * getBitmapCanvas draws on the new target after the next call.
     */
    private transient Canvas cachedCanvas = null;
    private transient Paint cachedClearPaint = null;

    public FrameInfo(Project project) {
        this.project = project;
    }

    public FrameInfo(Project project, String fileName) {
		this.project = project;
		this.fileName = fileName;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		result.put(FILE_NAME_KEY, fileName);
		return result;
	}
	/**
	 * A missing key is logged and leaves fileName unchanged.
	 */
	public void loadFromJson(JSONObject json) {
		try {
			fileName = json.getString(FILE_NAME_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
    public Bitmap getContainedObject() {
        // During editing this returns the working copy rather than the base; it is null if nothing
        // is loaded.
        return getBitmap();
    }

    /**
     * Returns false, keeping everything, while auto-recycling is disabled. When auto-save is set,
     * the frame is saved first, and a failed save also keeps everything. References are dropped
     * without calling recycle().
     */
    @Override
    public boolean recycleContainedObject() {
        if (!canBeAutoRecycled) {
            return false;
        }
        if (needAutoSaveOnRecycle && !save()) {
            return false;
        }
        baseBitmap = null;
        if (lastChangesBitmap != null) {
            lastChangesBitmap = null;
        }
        if (editBuffer != null) {
            editBuffer = null;
        }
        return true;
    }

    /**
     * The thumbnail file is this path plus ".thmb".
     */
    public String getFullFileName() {
        return project.getFullFileName() + File.separator + fileName;
    }

    @Override
    public long getContainedObjectSize() {
        long containedObjectByteSize = BitmapUtils.getBitmapByteSize(baseBitmap);
        if (lastChangesBitmap != null) {
            containedObjectByteSize += BitmapUtils.getBitmapByteSize(lastChangesBitmap);
        }
        if (editBuffer != null) {
            containedObjectByteSize += BitmapUtils.getBitmapByteSize(editBuffer);
        }
        return containedObjectByteSize;
    }

    @Override
    @SuppressLint("NewApi")
    public Bitmap createOrGetContainedObject() {
        // Reloads when nothing is loaded, when the bitmap was recycled, or when it is immutable
        // but a mutable one is needed. In the last case the immutable bitmap is recycled first.
        if (baseBitmap == null || baseBitmap.isRecycled() || (!baseBitmap.isMutable() && needLoadMutableBitmap)) {
            if (baseBitmap != null && !baseBitmap.isRecycled()) {
                baseBitmap.recycle();
                baseBitmap = null;
            }
            String fileName = getFullFileName();
            if (needLoadMutableBitmap) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDither = false;
                opt.inScaled = false;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Below API 12 the decoded bitmap is drawn onto a new ARGB_8888 bitmap to get a
                // mutable copy. Afterwards the cached canvas targets that copy.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    baseBitmap = BitmapFactory.decodeFile(fileName, opt);
                    if (baseBitmap != null) {
                        Bitmap copyOnHeap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = getBitmapCanvas(copyOnHeap);
                        canvas.drawBitmap(baseBitmap, 0, 0, null);
                        baseBitmap.recycle();
                        baseBitmap = copyOnHeap;
                    }
                } else {
                    opt.inMutable = needLoadMutableBitmap;
                    baseBitmap = BitmapFactory.decodeFile(fileName, opt);
                    if (baseBitmap != null) {
                        // Marked as having alpha so transparent pixels survive even if the decoder
                        // flagged the image opaque.
                        baseBitmap.setHasAlpha(true);
                    }
                }
            } else {
                // Null when the file is missing or cannot be decoded.
                baseBitmap = BitmapFactory.decodeFile(fileName);
            }
        }
        return baseBitmap;
    }

    /**
     * Turning the flag on drops an immutable bitmap now, so the next load decodes a mutable one.
     * Turning it off keeps whatever is loaded.
     */
    public void setNeedLoadMutableBitmap(boolean b) {
        needLoadMutableBitmap = b;
        if (needLoadMutableBitmap && (baseBitmap != null) && !baseBitmap.isMutable()) {
            baseBitmap.recycle();
            baseBitmap = null;
        }
    }

    public void setNeedAutoSaveOnRecycle(boolean needAutoSaveOnEvict) {
        this.needAutoSaveOnRecycle = needAutoSaveOnEvict;
    }

    public void setCanBeAutoRecycled(boolean b) {
        canBeAutoRecycled = b;
    }

    /**
     * Replaces the base without recycling the previous one.
     */
    public void setBitmap(Bitmap bm) {
        baseBitmap = bm;
    }

    @Override
    public Bitmap getBitmap() {
        return lastChangesBitmap == null ? baseBitmap : lastChangesBitmap;
    }

    /**
     * Goes through SmartHeap so the heap can account for and evict this frame.
     */
    public Bitmap getBitmapFromSmartHeap() {
        return (Bitmap) PMApp.getInstance().getSmartHeap().get(this);
    }

    public boolean save() {
        String fileName = getFullFileName();
        // The edited state is saved when present. The thumbnail is refreshed only after a
        // successful write. Failures are logged and return false.
        Bitmap bitmapToSave = lastChangesBitmap != null ? lastChangesBitmap : baseBitmap;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            boolean saved = bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            if (saved) updateThumbnail(bitmapToSave);
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
            // Closed here too, so a failed write does not keep the file open.
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * The base must decode, because both copies are taken from it. The copies are made only when
     * absent, so bitmaps handed over by reuseHistoryFramesFrom are kept. The history array is new
     * on every call.
     */
    public void initEditsHistory() {
        Config config = PMApp.getInstance().getConfig();
        editsHistory = new PaintCommand[config.getRasterOperationHistoryLength()];

        if (baseBitmap == null) createOrGetContainedObject();
        if (lastChangesBitmap == null) lastChangesBitmap = baseBitmap.copy(baseBitmap.getConfig(), true);
        if (editBuffer == null) editBuffer = baseBitmap.copy(baseBitmap.getConfig(), true);

        currentHistoryFrame = -1;
        maxActualHistoryFrameIndex = -1;
    }

    public boolean hasHistory() {
        return editsHistory != null;
    }

    /**
     * Requires a prior initEditsHistory. The old base and the edit buffer are recycled, and
     * afterwards getBitmap returns the committed image.
     */
    public void applyAndFreeHistory() {
        baseBitmap.recycle();
        baseBitmap = lastChangesBitmap;
        lastChangesBitmap = null;
        editsHistory = null;
        editBuffer.recycle();
        editBuffer = null;

        currentHistoryFrame = -1;
        maxActualHistoryFrameIndex = -1;
    }

    /**
     * The bitmaps rotate between frames. This frame's working copy takes the previous frame's old
     * base, its edit buffer takes the previous frame's, and the previous frame's edits become its
     * new base. The history array is moved over and cleared. Frames must belong to the same project.
     */
    public void reuseHistoryFramesFrom(FrameInfo prevFrame) {
        if (prevFrame.project != project) {
            throw new IllegalStateException("Only frames from same project can reuse history of each other");
        }
        lastChangesBitmap = prevFrame.baseBitmap;
        prevFrame.baseBitmap = prevFrame.lastChangesBitmap;
        prevFrame.lastChangesBitmap = null;
        editBuffer = prevFrame.editBuffer;
        prevFrame.editBuffer = null;

        editsHistory = prevFrame.editsHistory;
        prevFrame.editsHistory = null;
        // Cleared so the previous frame's commands are never replayed on this frame.
        Arrays.fill(editsHistory, null);

        //reset history frame counters
        prevFrame.currentHistoryFrame = -1;
        prevFrame.maxActualHistoryFrameIndex = -1;

        if (baseBitmap == null) {
            createOrGetContainedObject();
        }
        // Overwrites the bitmap taken from the previous frame with this frame's base, so the
        // working copy starts as this frame's image.
        new Canvas(lastChangesBitmap).drawBitmap(baseBitmap, 0f, 0f, null);

        currentHistoryFrame = -1;
        maxActualHistoryFrameIndex = -1;
    }

    private Canvas getBitmapCanvas(Bitmap bitmap) {
        if (cachedCanvas == null) {
            cachedCanvas = new Canvas(bitmap);
        } else {
            cachedCanvas.setBitmap(bitmap);
        }
        return cachedCanvas;
    }

    private Paint getClearPaint() {
        if (cachedClearPaint == null) {
            cachedClearPaint = new Paint();
            // SRC replaces destination pixels, alpha included, so drawing the base with this paint
            // fully resets a bitmap.
            cachedClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        return cachedClearPaint;
    }

    @Override
    public void edit(PaintCommand editCommand) {
        // Example with length 3: when commands fill 0..2, a fourth edit reaches index 3. The
        // oldest command is then applied to the base for good, the rest shift left, and the new
        // command goes in at 2. Setting the max index discards any redo tail.
        currentHistoryFrame++;
        if (currentHistoryFrame >= editsHistory.length) {
            editsHistory[0].apply(baseBitmap, getBitmapCanvas(baseBitmap));
            for (int i=1; i<editsHistory.length; i++) {
                editsHistory[i-1] = editsHistory[i];
            }
            currentHistoryFrame--;
        }
        maxActualHistoryFrameIndex = currentHistoryFrame;
        editsHistory[currentHistoryFrame] = editCommand;
        editCommand.apply(lastChangesBitmap, getBitmapCanvas(lastChangesBitmap));
    }

    public boolean canUndo() {
        return currentHistoryFrame >= 0;
    }

    @Override
    public void undoEdit() {
        if (canUndo()) {
            currentHistoryFrame--;
            Canvas c = getBitmapCanvas(lastChangesBitmap);
            c.drawBitmap(baseBitmap, 0f, 0f, getClearPaint());
            // Undo replays from the base, so its cost grows with the history length. For example,
            // with the current index at 2, commands 0 and 1 are replayed.
            for (int i=0; i<=currentHistoryFrame; i++) {
                editsHistory[i].apply(lastChangesBitmap, c);
            }
        }
    }

    public boolean canRedo() {
        return maxActualHistoryFrameIndex > currentHistoryFrame;
    }

    public void redoEdit() {
        if (canRedo()) {
            currentHistoryFrame++;
            // The working copy already holds commands 0..current, so only the next one is applied.
            editsHistory[currentHistoryFrame].apply(lastChangesBitmap, getBitmapCanvas(lastChangesBitmap));
        }
    }

    @Override
    public Bitmap getEditBuffer() {
        return editBuffer;
    }

    @Override
    public Canvas getEditBufferCanvas() {
        Canvas c = getBitmapCanvas(editBuffer);
        // The buffer is reset to the working copy on every call, so drawing in progress starts
        // from the current state.
        c.drawBitmap(lastChangesBitmap, 0f, 0f, getClearPaint());
        return c;
    }

    public Bitmap getThumbnailBitmap() {
		File thumbnailFile = new File(getFullFileName() + ".thmb");
		Bitmap thumbnailBitmap;
		if (!thumbnailFile.exists()) {
            SmartHeap framesCache = PMApp.getInstance().getSmartHeap();
			// The result is not used; the call is made so the SmartHeap loads baseBitmap before
			// the thumbnail is built from it.
			framesCache.get(this);
			thumbnailBitmap = updateThumbnail(baseBitmap);
		} else {
			thumbnailBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
		}
		return thumbnailBitmap;
	}
	
	protected Bitmap updateThumbnail(Bitmap fromBitmap) {
		File thumbnailFile = new File(getFullFileName() + ".thmb");
		Bitmap thumbnailBitmap = fromBitmap;
		// Frames within 48x48 are returned as they are and no file is written, so for them
		// getThumbnailBitmap rebuilds on every call. Larger frames are scaled and centre-cropped
		// to a 48x48 square.
		if (fromBitmap.getWidth() > DEFAULT_THUMBNAIL_SIZE || fromBitmap.getHeight() > DEFAULT_THUMBNAIL_SIZE) {
			thumbnailBitmap = ThumbnailUtils.extractThumbnail(fromBitmap, DEFAULT_THUMBNAIL_SIZE, DEFAULT_THUMBNAIL_SIZE);
			// A failed write leaves no partial file, so the next request builds the thumbnail again.
			if (!BitmapUtils.saveBitmapToFile(thumbnailBitmap, thumbnailFile)) thumbnailFile.delete();
        }
		return thumbnailBitmap;
	}
}
