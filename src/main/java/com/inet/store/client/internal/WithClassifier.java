package com.inet.store.client.internal;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nullable;

/**
 * Common interface for Artifacts that store their classifier.
 *
 */
@InternalApi
public interface WithClassifier
{
    /**
     * Characters which, as first character of a classifier, cause a '-' to be placed before the classifier
     */
    String LETTER_CLASSIFIER_PREFIX = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * @return the classifier to lookup
     */
    @Nullable
    String getClassifier();

    /**
     * @param artifactKey to extend with classifier info
     * @return id
     * 
     *         e.g. 123456 or 123456-jasperreports3
     */
    default String withClassifier( String artifactKey )
    {
        String classifier = getClassifier();
        // A null or empty classifier leaves the key unchanged.
        if( !StringFunctions.isEmpty( classifier ) )
        {
            // A hyphen goes in only when the classifier starts with a lowercase ASCII letter or a
            // digit, e.g. "123456" + "jasperreports3" gives "123456-jasperreports3". Any other
            // first character, including an uppercase letter, is appended directly, so that
            // classifier must carry its own separator.
            if( LETTER_CLASSIFIER_PREFIX.indexOf( classifier.charAt( 0 ) ) >= 0 )
            {
                artifactKey += '-';
            }
            artifactKey += classifier;
        }
        return artifactKey;
    }

    /**
     * An {@link ArtifactKey} with an optional classifier.
     */
    @JsonData
    class EnhancedWithClassifier extends ArtifactKey implements WithClassifier
    {
        /**
         * Left out of the JSON when null, i.e. when no classifier was set.
         */
        @JsonExcludeNull
        private String classifier;

        /**
         * Empty constructor only needed for serialization
         */
        public EnhancedWithClassifier()
        {
            super();
        }

        /**
         * @param artifactKey to extend with classifier info
         */
        public EnhancedWithClassifier( ArtifactKey artifactKey )
        {
            // Only id, version and channel are copied. Any classifier the given key may carry is
            // not taken over.
            this( artifactKey.getId(), artifactKey.getVersion(), artifactKey.getChannel() );
        }

        /**
         * @param id see {@link #getId()}
         * @param version see {@link #getVersion()}
         * @param channel see {@link #getChannel()}
         */
        public EnhancedWithClassifier( String id, String version, MavenChannel channel )
        {
            super( id, version, channel );
        }

        /**
         * @param artifactKey to extend by classifier if necessary
         * @param classifier possible null or empty
         * @return a new {@link ArtifactKey} copied from the given one, with that {@link #getClassifier()} if the classifier is not empty
         */
        public static ArtifactKey from( ArtifactKey artifactKey, String classifier )
        {
            // A new object is always returned, even without a classifier, so callers can rely on
            // getting an EnhancedWithClassifier.
            EnhancedWithClassifier result = new EnhancedWithClassifier( artifactKey );
            // An empty classifier is stored as null, so getClassifier() never returns "" for
            // objects built here and @JsonExcludeNull drops the field from JSON.
            if( !StringFunctions.isEmpty( classifier ) )
            {
                result.classifier = classifier;
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getClassifier()
        {
            return classifier;
        }

    }
}
