/*
 * Keeps a drawing project as a folder holding a settings.json file and one PNG per frame, plus the
 * frame size and the list of FrameInfo entries that point back to this project. load reads
 * settings.json and rebuilds the frame list, and save writes it back and can also save every
 * frame. createNewFrame and addFrame pick the first frameN.png name not yet on disk and register
 * the new frame with the app-wide SmartHeap. The other methods (prepareFrames, save, the preview
 * getters) also go through that shared SmartHeap, which holds the frames' bitmaps.
 */
package com.sylador.gifeditor.dataaccess.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.utils.FileUtility;
import com.sylador.gifeditor.utils.SmartHeap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Projects sort by projectName, so compareTo needs a non-null name on both sides.
 */
public class Project implements Serializable, Comparable<Project> {
    private static final long serialVersionUID = 7153900583766584747L;

    private static final String SETTINGS_FILE_NAME = "settings.json";
    private static final String FRAMES_KEY = "frames";
    private static final String FRAME_WIDTH_KEY = "frameWidth";
    private static final String FRAME_HEIGHT_KEY = "frameHeight";
    private static final String FRAME_FILENAME_MASK = "frame%d.png";

    public File projectDir;
    public String projectName;
    public int frameWidth; //in pixels
    public int frameHeight; //in pixels
    public ArrayList<FrameInfo> framesInfos = new ArrayList<FrameInfo>();

    public Project(File projectDir) {
        this.projectDir = projectDir;
    }

    public Project(File projectDir, String projectName, int frameWidth, int frameHeight) {
        this.projectDir = projectDir;
        this.projectName = projectName;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * Returns true only when settings.json exists and parses; projectName is set either way.
     * Parsed frames are appended to framesInfos, which is not cleared first, and frames added
     * before a JSONException stay in the list.
     */
    public boolean load(String projectName) {
        boolean result = false;

        this.projectName = projectName;

        File settingsFile = new File(projectDir.getAbsolutePath() + File.separator + SETTINGS_FILE_NAME);
        if (settingsFile.exists()) {
            String jsonString = FileUtility.loadString(settingsFile.getAbsolutePath());
            try {
                JSONObject jObj = new JSONObject(jsonString);
                loadFromJson(jObj);
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Writes settings.json first, creating the folder if needed. When framesIncluding is set, each
     * frame is saved and then removed from the SmartHeap; requestGC also recycles the frame's
     * bitmap.
     */
    public void save(boolean framesIncluding, boolean requestGC) {
        if (!projectDir.exists()) {
            projectDir.mkdirs();
        }
        //Save settings file
        try {
            FileUtility.saveString(toJSON().toString(), projectDir.getAbsolutePath() + File.separator + SETTINGS_FILE_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (framesIncluding) {
            SmartHeap smartHeap = PMApp.getInstance().getSmartHeap();
            for (FrameInfo frame : framesInfos) {
                frame.save();
                if (requestGC) {
                    frame.recycleContainedObject();
                }
                smartHeap.remove(frame);
            }
            // Only tiny projects qualify: 32x32 gives 1024 and is recorded as the last edited mini
            // image, while 33x32 gives 1056 and is not.
            if (frameWidth * frameHeight <= 1024 && framesInfos.size() > 0)
                PMApp.getInstance().getConfig().setLastEditedMiniImagePath(framesInfos.get(0).getFullFileName());
        }

    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put(FRAME_WIDTH_KEY, frameWidth);
        jObj.put(FRAME_HEIGHT_KEY, frameHeight);
        JSONArray jFrames = new JSONArray();
        for (FrameInfo frame : framesInfos) {
            JSONObject jFrame = frame.toJson();
            jFrames.put(jFrame);
        }
        jObj.put(FRAMES_KEY, jFrames);
        return jObj;
    }

    /**
     * getInt and getJSONArray throw JSONException if a key is missing, and load catches it.
     */
    private void loadFromJson(JSONObject jObj) throws JSONException {
        this.frameWidth = jObj.getInt(FRAME_WIDTH_KEY);
        this.frameHeight = jObj.getInt(FRAME_HEIGHT_KEY);
        JSONArray jFrames = jObj.getJSONArray(FRAMES_KEY);
        for (int i = 0; i < jFrames.length(); i++) {
            FrameInfo frame = new FrameInfo(this);
            frame.loadFromJson(jFrames.getJSONObject(i));
            framesInfos.add(frame);
        }
    }

    /**
     * Sets the load and recycle flags frame by frame and, if needImage, loads each bitmap into the
     * SmartHeap. The loop stops at the first put that returns true or at an OutOfMemoryError, so
     * frames after that point keep their earlier flags.
     */
    public void prepareFrames(Context context, boolean willNeedEditableFrames, boolean needImage, boolean needAutoSaveWhenMemoryReleasing) {
        SmartHeap smartHeap = PMApp.getInstance().getSmartHeap();

        for (FrameInfo frame : framesInfos) {
            frame.setNeedLoadMutableBitmap(willNeedEditableFrames);
            frame.setNeedAutoSaveOnRecycle(needAutoSaveWhenMemoryReleasing);
            frame.setCanBeAutoRecycled(true);

            if (needImage) {
                try {
                    frame.createOrGetContainedObject(); //warm-up cache
                    if (smartHeap.put(frame)) break;
                } catch (OutOfMemoryError ex) {
                    break;
                }
            }
        }
    }

    /**
     * Tries frame0.png, frame1.png and so on until a name has no file in projectDir; only files on
     * disk are checked. If frame0.png and frame1.png exist, the new frame gets frame2.png.
     */
    public FrameInfo createNewFrame() {
        String fullFileName;
        {
            int i = 0;
            do {
                fullFileName = String.format(FRAME_FILENAME_MASK, i++);
            } while (new File(projectDir, fullFileName).exists());
        }
        FrameInfo frameInfo = new FrameInfo(this, fullFileName);
        framesInfos.add(frameInfo);

        Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The new frame starts as opaque white at the project's frame size.
        canvas.drawARGB(255, 255, 255, 255);
        frameInfo.setBitmap(bitmap);
        SmartHeap smartHeap = PMApp.getInstance().getSmartHeap();
        smartHeap.put(frameInfo);
        return frameInfo;
    }

    /**
     * Same naming rule as createNewFrame, but the caller's bitmap is attached as is, whatever its
     * size.
     */
    public FrameInfo addFrame(Bitmap frameBitmap) {
        String fullFileName;
        {
            int i = 0;
            do {
                fullFileName = String.format(FRAME_FILENAME_MASK, i++);
            } while (new File(projectDir, fullFileName).exists());
        }
        FrameInfo frameInfo = new FrameInfo(this, fullFileName);
        framesInfos.add(frameInfo);

        frameInfo.setBitmap(frameBitmap);
        SmartHeap smartHeap = PMApp.getInstance().getSmartHeap();
        smartHeap.put(frameInfo);
        return frameInfo;
    }

    @Override
    public int compareTo(Project another) {
        return this.projectName.compareTo(another.projectName);
    }

    public Bitmap getPreviewBitmap() {
        SmartHeap smartHeap = PMApp.getInstance().getSmartHeap();
        // Takes the first frame's bitmap from the SmartHeap; with no frames, ArrayList.get throws.
        Bitmap result = (Bitmap) smartHeap.get(framesInfos.get(0));
        return result;
    }

    /**
     * The folder is renamed first. On failure false is returned, and the name and folder stay as
     * they were.
     */
    public boolean rename(String newName) {
        // The new folder sits beside the old one and gets the same ".proj" suffix. Name and folder
        // change only if File.renameTo succeeds.
        File newProjectDir = new File(getProjectDirFullPath(projectDir.getParentFile().getAbsolutePath(), newName));
        if (!projectDir.renameTo(newProjectDir)) return false;
        this.projectName = newName;
        projectDir = newProjectDir;
        return true;
    }

    /**
     * Copies the first frame's PNG into the public Pictures folder as projectName.png, replacing
     * the path with nothing else, and returns that file.
     */
    public File export(Context context) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File exportedFile = new File(picturesDir, projectName + ".png");
        picturesDir.mkdirs();

        FileUtility.copyFile(new File(framesInfos.get(0).getFullFileName()), exportedFile);
        return exportedFile;
    }

    /**
     * For root "/data/p" and name "cat" the result is "/data/p/cat.proj".
     */
    public static String getProjectDirFullPath(String rootProjectDir, String projectName) {
        return rootProjectDir + File.separator + projectName + ".proj";
    }

    public String getFullFileName() {
        return projectDir.getAbsolutePath();
    }

    public Bitmap getThumbnailBitmap() {
        // Returns null for a project with no frames instead of throwing.
        return framesInfos.isEmpty() ? null : framesInfos.get(0).getThumbnailBitmap();
    }
}
