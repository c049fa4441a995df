/*
 * Keeps one lazily created instance of each paint tool class, shared by everything that asks the
 * repository for that class. A new tool is built by reflection and given the saved preferences. If
 * a project is already set, it also gets that project's settings before it is cached. Later
 * project loads and saves are pushed to every cached tool, and savePrefs writes all tools'
 * preferences in one batch.
 */
package com.sylador.pixelmotion.model.paint.performer;

import app.frame.Project;

import android.content.SharedPreferences;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class PaintPerformersRepository {
    private final HashMap<Class<? extends PaintPerformer>, PaintPerformer> performers;

    private final SharedPreferences prefs;

    private Project currentProject;

    public PaintPerformersRepository(SharedPreferences prefs) {
        super();
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.prefs = prefs;
        this.performers = new HashMap<>();
    }

    public final SharedPreferences getPrefs() {
        return this.prefs;
    }

    public final HashMap<Class<? extends PaintPerformer>, PaintPerformer> getPerformers() {
        return this.performers;
    }

    public final Project getCurrentProject() {
        return this.currentProject;
    }

    public final void setCurrentProject(Project currentProject) {
        this.currentProject = currentProject;
    }

    public final PaintPerformer getPaintPerformer(Class<? extends PaintPerformer> performerClass) {
        try {
            Intrinsics.checkNotNullParameter(performerClass, "performerClass");
            PaintPerformer performer = this.performers.get(performerClass);
            if (performer == null) {
                // Class.newInstance needs an accessible no-argument constructor; its checked
                // exceptions are rethrown unchanged through sneakyThrow.
                performer = performerClass.newInstance();
                performer.loadPrefs(this.prefs);
                Project project = this.currentProject;
                // Without a current project this step is skipped; onProjectLoaded supplies the
                // settings later.
                if (project != null) {
                    performer.loadProjectSpecificSettings(project);
                }

                this.performers.put(performerClass, performer);
            }

            return performer;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void savePrefs() {
        // One editor collects every tool's values, and apply commits them once, asynchronously,
        // rather than once per tool.
        SharedPreferences.Editor editor = this.prefs.edit();
        for (PaintPerformer performer : this.performers.values()) {
            Intrinsics.checkNotNullExpressionValue(editor, "editor");
            performer.savePrefs(editor);
        }

        editor.apply();
    }

    public final void onDetachActivity() {
        for (PaintPerformer performer : this.performers.values()) {
            performer.detachActivity();
        }

    }

    public final void onProjectLoaded(Project project) {
        Intrinsics.checkNotNullParameter(project, "project");
        // Stored first so that tools created after this call also receive the project in
        // getPaintPerformer.
        this.currentProject = project;
        for (PaintPerformer performer : this.performers.values()) {
            performer.loadProjectSpecificSettings(project);
        }

    }

    public final void onProjectWillSave() {
        Project project = this.currentProject;
        // With no project loaded there is nothing to save settings into, so nothing happens.
        if (project == null) {
            return;
        }

        for (PaintPerformer performer : this.performers.values()) {
            performer.saveProjectSpecificSettings(project);
        }

    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and has no runtime effect. T is inferred at the call site, so the
        // compiler demands no throws clause. The method never returns normally, which lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
