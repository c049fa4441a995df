/*
 * Holds a single shared, sorted in-memory list of Project objects loaded from two projects
 * directories. One is under external storage and one is under the app's files directory, and each
 * project is an entry there whose name ends in ".proj". reloadProjects rebuilds the list from both
 * places. The create methods put a new project into whichever directory the config selects for new
 * projects, save it, add it and re-sort. Static helpers resolve or create that directory, pick an
 * unused name and test whether a name is free. Deletion removes the project's directory from disk
 * and then drops it from the list.
 */
package com.sylador.gifeditor.dataaccess;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.utils.FileUtility;
import com.sylador.pixelmotion.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectStorage {
	private static final String APPLICATION_ES_FOLDER = "PixelMotion";
    /**
     * Relative to the external storage root, not an absolute path.
     */
    public static final String APPLICATION_ES_PROJECTS_FOLDER = APPLICATION_ES_FOLDER +File.separator+ "projects";
    public static final String PROJECT_FILE_EXTENSION = ".proj";
    private static final String PROJECTS_DIR_NAME = "projects";
	
	private static ProjectStorage instance;
	/**
	 * listFiles returns null when a directory is missing or unreadable, which is why every caller
	 * checks for null.
	 */
	private static final FilenameFilter projectsFileNameFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(PROJECT_FILE_EXTENSION);
		}
	};
	
	/**
	 * Created on first call and shared afterwards, so every caller sees the same project list.
	 */
	public static ProjectStorage getInstance() {
		if (instance == null) {
			instance = new ProjectStorage();
		}
		return instance;
	}
	
	private ArrayList<Project> projects = new ArrayList<Project>();
	
	/**
	 * Scans external storage first, then internal, and sorts by Project's ordering so the result
	 * does not depend on scan order. A name present in both places is listed twice.
	 */
	public void reloadProjects() {
		projects.clear();

		File externalProjectsDir = new File(getExternalStorageProjectsPath());
		File[] projectsDirs = externalProjectsDir.listFiles(projectsFileNameFilter);
        if (projectsDirs != null) {
            for (File projDir : projectsDirs) {
                Project proj = new Project(projDir);
                proj.load(FileUtility.extractFileName(projDir.getAbsolutePath()));
                projects.add(proj);
            }
        }

        File internalProjectsDir = new File(getInternalStorageProjectsPath());
        projectsDirs = internalProjectsDir.listFiles(projectsFileNameFilter);
        if (projectsDirs != null) {
            for (File projDir : projectsDirs) {
                Project proj = new Project(projDir);
                proj.load(FileUtility.extractFileName(projDir.getAbsolutePath()));
                projects.add(proj);
            }
        }

		Collections.sort(projects);
	}

    public int getCount() {
        return projects.size();
    }

    /**
     * Index into the sorted list, from 0 to getCount()-1. Indices shift after any create, delete
     * or reload.
     */
    public Project get(int i) {
        return projects.get(i);
    }
    
    /**
     * Name clashes are not checked here; callers use checkIsPossibleProjectName or
     * generateNewProjectName first. The project is saved to disk before it is listed.
     */
    public Project createAndAddNewProject(String projectName, int frameWidth, int frameHeight) {
		File projectsDir = getOrCreateProjectsDirectory();
		File projectDir = new File(Project.getProjectDirFullPath(projectsDir.toString(), projectName));
		Project project = new Project(projectDir, projectName, frameWidth, frameHeight);
        project.save(false, false);
		projects.add(project);
        Collections.sort(projects);

        return project;
    }

    /**
     * Frame size is taken from the picture, which becomes the project's first frame before the
     * save.
     */
    public Project createAndAddNewProject(String projectName, Bitmap pictureData) {
        File projectsDir = getOrCreateProjectsDirectory();
        File projectDir = new File(Project.getProjectDirFullPath(projectsDir.toString(), projectName));
        Project project = new Project(projectDir, projectName, pictureData.getWidth(), pictureData.getHeight());
        project.addFrame(pictureData);
        project.save(true, false);
        projects.add(project);
        Collections.sort(projects);
        return project;
    }
    
    /**
     * Calling this can create the projects directory as a side effect. When the config selects
     * internal storage, the existence test is made on the internal directory.
     */
    public static boolean isExternalStorageAccessible() {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
    			&& getOrCreateProjectsDirectory().exists();
    }

    public static File getOrCreateProjectsDirectory() {
        File appExtFolder = new File(PMApp.getInstance().getConfig().isShouldUseExternalStorageForStoringNew() ?
                getExternalStorageProjectsPath()
                :
                getInternalStorageProjectsPath());
        // The .nomedia file is added only when the directory had to be created.
        if (!appExtFolder.exists()) {
            appExtFolder.mkdirs();
            FileUtility.addNomediaFile(appExtFolder);
        }
        return appExtFolder;
    }

    private static String getExternalStorageProjectsPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APPLICATION_ES_PROJECTS_FOLDER;
    }

    private static String getInternalStorageProjectsPath() {
        return PMApp.getInstance().getFilesDir().getAbsolutePath() + File.separator + PROJECTS_DIR_NAME;
    }

    /**
     * Counts up from 1 and returns the first formatted default name whose directory is absent. For
     * example, if indices 1 and 2 are taken, it returns the name for 3. Only the directory used
     * for new projects is checked.
     */
    public static String generateNewProjectName(Context context) {
		int newProjectIndex = 0;
		while (true) {
			newProjectIndex++;
            String newProjName = String.format(context.getString(R.string.default_project_name), newProjectIndex);
            File projectsDir = ProjectStorage.getOrCreateProjectsDirectory();
            String fullPath = Project.getProjectDirFullPath(projectsDir.toString(), newProjName);
            if (!new File(fullPath).exists()) return newProjName;
        }
	}

	/**
	 * True when no project directory with this name exists in the location used for new projects.
	 */
	public static boolean checkIsPossibleProjectName(String name) {
		File projectsDir = ProjectStorage.getOrCreateProjectsDirectory();
		String fullPath = Project.getProjectDirFullPath(projectsDir.toString(), name);
		return !new File(fullPath).exists();
	}

	/**
	 * Linear search by exact name, returning the first match in sorted order or null.
	 */
	public Project findProjectByName(String name) {
        for (Project project : projects) {
            if (project.projectName.equals(name)) {
                return project;
            }
        }
        return null;
    }

    public void deleteProjects(List<Project> selectedProjects) {
        for (Project proj : selectedProjects) {
            removeProject(proj);
        }
    }

    /**
     * Deletes files first, then removes the entry by Project equality.
     */
    protected void removeProject(Project project) {
        FileUtility.deleteDir(project.projectDir);
        projects.remove(project);
    }
    
    /**
     * Checks internal storage first and looks at external storage only if nothing is found there.
     * Unlike reloadProjects, it parses nothing.
     */
    public static boolean quickCheckProjectsExists() {
        File internalProjectsDir = new File(getInternalStorageProjectsPath());
        File[] projectsDirs = internalProjectsDir.listFiles(projectsFileNameFilter);
        boolean found = projectsDirs != null && projectsDirs.length > 0;
        if (!found) {
            File externalProjectsDir = new File(getExternalStorageProjectsPath());
            projectsDirs = externalProjectsDir.listFiles(projectsFileNameFilter);
            found = projectsDirs != null && projectsDirs.length > 0;
        }
        return found;
	}
}
