package com.inet.file;

import com.inet.annotations.InternalApi;
import com.inet.file.FileCombiner.CombinedFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Description of {@link CombinedFile} objects which will be registered by {@link FileCombiner}.
 *
 */
@InternalApi
public class CombinedFileDescription
{

    /**
     * Only resourceName, combinedFile and prio can change after construction; appKey and language
     * have no setter.
     */
    @Nonnull
    private CombinedFile combinedFile;

    @Nonnull
    private String       resourceName;

    private String       language;

    @Nonnull
    private String       appKey;

    /**
     * Lower numbers are applied first; the shorter constructors leave this at 0.
     */
    private int          prio = 0; // default prio = 0;

    /**
     * Creates a new instance.
     *
     * @param appKey
     * @param prio            priority to set the order of applying (low numbers first)
     * @param language
     * @param resourceName
     * @param combinedFile
     */
    public CombinedFileDescription( @Nonnull String appKey, int prio, @Nullable String language,
                                    @Nonnull String resourceName, @Nonnull CombinedFile combinedFile ) {
        this.appKey = appKey;
        // Goes through setPrio, so a subclass override of setPrio already runs here, before the
        // subclass's own fields are set.
        this.setPrio( prio );
        // May be null; the constructors without a language pass null.
        this.language = language;
        this.resourceName = resourceName;
        this.combinedFile = combinedFile;
    }

    /**
     * Creates a new instance.
     *
     * @param appKey
     * @param prio     priority to set the order of applying (low numbers first)
     * @param resource e.g. "inetsetup.js" or "inetsetup.css"
     * @param file     the combined file
     */
    public CombinedFileDescription( @Nonnull String appKey, int prio, @Nonnull String resource,
                                    @Nonnull CombinedFile file ) {
        // Same as the full constructor with no language.
        this( appKey, prio, null, resource, file );
    }

    /**
     * Creates a new instance.
     *
     * @param appKey
     * @param resource e.g. "inetsetup.js" or "inetsetup.css"
     * @param file     the combined file
     */
    public CombinedFileDescription( @Nonnull String appKey, @Nonnull String resource, @Nonnull CombinedFile file ) {
        // Priority 0 and no language.
        this( appKey, 0, null, resource, file );
    }

    /**
     * Creates a new instance.
     *
     * @param appKey
     * @param language
     * @param resource e.g. "setup.js" or "setup.css"
     * @param file     the combined file
     */
    public CombinedFileDescription( @Nonnull String appKey, @Nullable String language, @Nonnull String resource,
                                    @Nonnull CombinedFile file ) {
        // Priority 0 with a language.
        this( appKey, 0, language, resource, file );
    }

    @Nonnull
    public CombinedFile getCombinedFile() {
        return combinedFile;
    }

    /**
     * FileCombiner copies the lists of this file when it is constructed, so changing it later does
     * not reach an existing FileCombiner.
     */
    public void setCombinedFile( @Nonnull CombinedFile combinedFile ) {
        this.combinedFile = combinedFile;
    }

    @Nonnull
    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName( @Nonnull String resourceName ) {
        this.resourceName = resourceName;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    @Nonnull
    public String getAppKey() {
        return appKey;
    }

    /**
     * Priority to set the order of applying (low numbers first)
     *
     * @return the priority
     */
    public int getPrio() {
        return prio;
    }

    /**
     * Priority to set the order of applying (low numbers first)
     *
     * @param prio the priority
     */
    public void setPrio( int prio ) {
        this.prio = prio;
    }
}
