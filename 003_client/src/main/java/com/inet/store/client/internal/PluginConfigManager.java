/*
 * Manages the plugins shown on the server's store page. It merges locally installed plugins with
 * store metadata kept in a key-value storage, and it installs, uninstalls, activates and
 * deactivates plugins. A timer-driven UpdateTask fetches artifact keys, plugin details,
 * screenshots and category names from the remote store over JSON HTTP and stores them. getPlugins
 * reads only that stored data and feeds one IndexSearchEngine per locale and beta flag, which is
 * kept in the memory cache until the next clear. Changes made during this run are held in
 * pendingDescriptions and installStates, which take priority over the plugin manager's view; these
 * changes clear the cache, so the next search rebuilds the merged details.
 */
package com.inet.store.client.internal;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.RecoveryConfigValue;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.i18n.LocalizedIOException;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.SystemEventLog;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.PersistenceResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.website.WebsiteDownloadConnector;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.process.ProcessStarter;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.shared.utils.Version;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.InstallSource;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.thread.ThreadUtils;
import com.inet.thread.ThreadUtils.Semaphore;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Manager to deal with anything related to the plugin store
 */
@InternalApi
public class PluginConfigManager {

    /**
     * The resource bundle for i18n in the plugin. Its is also used for {@link ClientMessageException}
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.store.client.internal.i18n.PluginLabels", PluginConfigManager.class);

    /**
     * Written only inside the synchronized block of getInstance. It is volatile so that a thread
     * taking the unlocked fast path sees a fully published instance rather than a partly built
     * one.
     */
    private static volatile PluginConfigManager instance;

    /**
     * Key-value store for all data that must outlive one request: the store list, plugin details,
     * screenshots, timestamps, the last server error, install sources, category names and the
     * update-running marker. Storing null under a key is used to clear it, as the update marker
     * and the notified-plugin set show.
     */
    private final StateStorage storage = new StateStorage();

    /**
     * Holds the built search engines, the description-file maps per plugin and the install-source
     * map. Every state change clears it, so these are rebuilt from storage and the plugin manager
     * on the next access.
     */
    private final MemoryStoreMap<String, Object> cache = new MemoryStoreMap<>(300, true);

    /**
     * Explicit activation flags by plugin id. An id missing from the map falls back to the
     * recovery-mode and load-state rules in isActivated.
     */
    private final static ConfigValue<Map<String, Boolean>> activatedPluginsConfig = new RecoveryConfigValue<>(ConfigKey.PLUGINS_ACTIVATED);

    /**
     * If beta releases should be shown too.
     */
    public static final ConfigValue<Boolean> STORE_BETAVERSION = new RecoveryConfigValue<>(PluginStoreClientPlugin.KEY_STORE_BETAVERSION);

    /**
     * Fixed identifier of the plugin-update notification generator; the register, unregister and
     * clear-state calls must all pass the same id to address the same generator.
     */
    @Nonnull
    private static final GUID pluginUpdateNotificationId = GUID.valueOf("bp8wa194qt6iqiwoaq3szzadv");

    /**
     * Fixed identifier of the application-update notification generator, used by
     * updateAppNotification both to register and to remove it.
     */
    @Nonnull
    private static final GUID appUpdateNotificationId = GUID.valueOf("epjdltr0vvevf5jnrqr0qmfps");

    /**
     * Interval in days how often the server should check the store for plugin updates. A value &lt;= 0 disables it.
     */
    public static final ConfigValue<Integer> STORE_UPDATEINTERVAL = new RecoveryConfigValue<Integer>(PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL) {

        @Override
        protected void setValue(@Nullable String value) throws IllegalArgumentException
        {
            // The parent stores the value first, so STORE_UPDATEINTERVAL.get() already returns the
            // new interval when startUpdateTask reads it below.
            super.setValue(value);
            // While this field's own initializer is still running the field is null, so a setValue
            // call made before the assignment finishes leaves the manager untouched. After that, a
            // changed interval reschedules the task only while the plugin manager is in its INIT
            // state.
            if( STORE_UPDATEINTERVAL != null
                    && ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT )
            {
                PluginConfigManager.getInstance().startUpdateTask();
            }
        }
    };

    /**
     * Install state of plugins changed in this run: Installed after an install, Uninstalled after
     * uninstallPlugin. getPlugins hides Uninstalled ids and shows store-only entries as
     * Installable unless they are marked Installed.
     */
    private final Map<String, InstallState> installStates = new ConcurrentHashMap<>();

    /**
     * Descriptions of plugins installed or restored in this run, keyed by id.
     * findPluginDescription prefers them over the plugin manager's descriptions, and
     * getInstalledPluginsIDs adds their ids to the available ones.
     */
    private final Map<String, ServerPluginDescription> pendingDescriptions = new ConcurrentHashMap<>();

    /**
     * Copy-on-write so that the update thread and clearCache can iterate the listeners while other
     * threads add new ones.
     */
    private final List<PluginChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Evaluated once when the instance is built. It is used as the uninstall flag of store-only
     * entries in getPlugins, while installed plugins get their own flag in createMergedDetails.
     */
    private final boolean deinstallable = !isPublicStore() && ServerPluginManager.getInstance().getPluginDir() instanceof FileResourceFile;

    /**
     * Null until startUpdateTask runs; silentUpdate and blockingUpdate return without doing
     * anything while it is null.
     */
    private UpdateTask updateTask;

    /**
     * @return the shared instance of this manager
     */
    public static PluginConfigManager getInstance()
    {
        // The outer null check runs without the lock; the check is repeated under the lock, so only
        // one instance is created. The lookup stays outside the lock so that a call back into
        // this method while the plugin manager resolves the instance cannot deadlock.
        if( instance == null ) {
            // do not hold the lock while calling getOptionalInstance
            PluginConfigManager instance = ServerPluginManager.getInstance().getOptionalInstance(PluginConfigManager.class);
            synchronized (PluginConfigManager.class) {
                if( PluginConfigManager.instance == null ) {
                    // The local variable shadows the field, hence the class-qualified name. An
                    // instance registered with the plugin manager is preferred over a new one, and
                    // a thread that lost the race leaves the first stored instance in place.
                    PluginConfigManager.instance = (instance != null) ? instance : new PluginConfigManager();
                }
            }
        }
        // The local variable is out of scope here, so this reads the field, and every caller
        // receives the single instance set under the lock.
        return instance;
    }

    /**
     * Helper method to avoid too many overwrite methods
     *
     * @return <code>true</code> if this configurator support a public store, <code>false</code> if not.
     */
    public boolean isPublicStore()
    {
        // Returns false here, so the public-store branches stay off: the extra search tags are not
        // added, the update task is started and deinstallable can become true.
        return false;
    }

    /**
     * @return all available minor versions of the core. The returned minor version must be supported by the this store.
     * @throws IOException
     *             if the available versions cannot be determined.
     */
    public Set<ArtifactKey> getAvailableMinorVersions() throws IOException
    {
        // Always throws here; callers get UnsupportedOperationException unless a subclass supplies
        // the available versions.
        throw new UnsupportedOperationException();
    }

    /**
     * Open the stream to the store.
     *
     * @param query string suffix to the url
     * @param inputData the data to write to the server stream
     * @return the input stream
     * @throws IOException io errors
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Input come from plugin store")
    private InputStream openStoreStream( String query, Object inputData ) throws IOException
    {
        // The query is appended to the store's fixed API base path, for example "/details",
        // "/screenshot" or "/download".
        HttpURLConnection connection =
                (HttpURLConnection)new URL( "https://store.example/api/pluginstore/v1" + query ).openConnection();
        // 5 seconds to connect and 15 seconds between reads, so a store that hangs fails the query
        // instead of blocking the update thread without limit.
        connection.setConnectTimeout( 5000 );
        connection.setReadTimeout( 15000 );
        connection.setInstanceFollowRedirects( true );
        connection.setRequestProperty( "Content-Type", "application/json" );
        connection.setRequestProperty( "Accept", "application/json" );
        connection.setRequestProperty( "User-Agent", ApplicationDescription.get().getApplicationName() + " / pluginstore" );
        // With a body, doOutput must be set before getOutputStream. HttpURLConnection then sends
        // the request as POST with the JSON-encoded object; without a body it sends a GET.
        if( inputData != null ) {
            connection.setDoOutput( true );
            new Json().toJson( inputData, connection.getOutputStream() );
        }
        // getInputStream sends the request and throws IOException for HTTP error responses, which
        // queryStore turns into a stored error message.
        return new FastBufferedInputStream( connection.getInputStream() );
    }

    @Nullable
    private <T> T queryStore( String query, Object inputData, Class<T> type, Type... additionalTypes )
    {
        // The attempt time is recorded before connecting, so it advances on failures too;
        // startUpdateTask and silentUpdate measure their intervals from this value.
        Long start = System.currentTimeMillis();
        storage.store( "lastStoreQueryTime", start );
        T data;
        try {
            InputStream stream = openStoreStream( query, inputData );
            // additionalTypes give the element types of generic containers: List with ArtifactKey
            // yields a List of ArtifactKey, Map with String and String a Map of Strings.
            data = new Json().fromJson( stream, type, additionalTypes );
            // On success the previous error is dropped and the same start time is stored as the
            // last success, so both timestamps are equal after a good query.
            storage.remove( "serverError" );
            storage.store( "lastSuccessStoreQueryTime", start );
        } catch( Throwable e ) {
            storage.store( "serverError", StringFunctions.getUserFriendlyErrorMessage( e ) );
            LogManager.getConfigLogger().warn( e + " on connect to https://store.example/api/pluginstore/v1" );
            return null;
        }
        return data;
    }

    @Nonnull
    protected List<ArtifactKey> storeListAllPlugins()
    {
        // Reads the list stored by the last successful fetchStoreArtifactKeys without any network
        // access, and returns an empty list if no fetch has succeeded yet.
        List<ArtifactKey> all = storage.load( "storeAllPlugins", List.class, ArtifactKey.class );
        if( all != null )
        {
            return all;
        }
        else
        {
            return Collections.emptyList();
        }
    }

    @Nonnull
    private List<ArtifactKey> fetchStoreArtifactKeys()
    {
        // The request names the core plugin id and the running application version, and asks for
        // the beta listing, which covers release and beta artifacts alike.
        String url = "/list/" + ServerPluginManager.getInstance().getCorePluginId() + '/'
                + ApplicationDescription.get().getVersion() + "/Beta";
        List<ArtifactKey> all = queryStore( url, null, List.class, ArtifactKey.class );
        if (all != null )
        {
            // Only a successful result overwrites the stored list, so a failed query keeps serving
            // the last known list.
            storage.store( "storeAllPlugins", all );
        }
        else
        {
            all = storeListAllPlugins();
        }
        return all;
    }

    /**
     * Builds id, then "major.minor", then keys in input order. For example a 1.2.3, a 1.3.0 and a
     * 1.2.5 give {a: {"1.2": [1.2.3, 1.2.5], "1.3": [1.3.0]}}. The lists are mutable ArrayLists,
     * which callers sort in place.
     */
    protected static Map<String, Map<String, List<ArtifactKey>>> groupArtifactkeys( @Nonnull Collection<? extends ArtifactKey> all )
    {
        Map<String, Map<String, List<ArtifactKey>>> grouped = new HashMap<>();
        for (ArtifactKey key : all)
        {
            String pluginID = key.getId();
            
            Map<String, List<ArtifactKey>> pluginMap = grouped.get(pluginID);
            if (pluginMap == null)
            {
                grouped.put(pluginID, pluginMap = new HashMap<>());
            }
            
            Version version = key.getVersionValue();
            String minorVersionKey = version.getMajor() + "." + version.getMinor();
            
            List<ArtifactKey> keyList = pluginMap.get(minorVersionKey);
            if (keyList == null)
            {
                pluginMap.put(minorVersionKey, keyList = new ArrayList<ArtifactKey>());
            }
            
            keyList.add(key);
        }
        return grouped;
    }
    
    @Nonnull
    protected List<PluginDetail> storePluginDetails( @Nonnull Collection<ArtifactKey> archiveKeys )
    {
        List<PluginDetail> detailList = new ArrayList<PluginDetail>();
        for (ArtifactKey key : archiveKeys)
        {
            // Looks up the stored detail of each key. Keys without stored details are skipped, so
            // the result can be shorter than the input and is empty before a first
            // fetchPluginDetails.
            PluginDetail detail = storage.load( key.getStoragePluginDetailKey(), PluginDetail.class );
            if( detail != null )
            {
                detailList.add( detail );
            }
        }
        return detailList;
    }

    @Nonnull
    private List<PluginDetail> fetchPluginDetails( @Nonnull Collection<ArtifactKey> archiveKeys )
    {
        // No request is sent for an empty key set.
        if( archiveKeys.isEmpty() )
        {
            return Collections.emptyList();
        }

        // The keys are sent as the JSON body, and one detail comes back for each artifact the
        // store knows.
        final List<PluginDetail> detailList = queryStore( "/details", archiveKeys, List.class, PluginDetail.class );
        if( detailList != null )
        {
            for( PluginDetail pluginDetail : detailList )
            {
                // Details are stored before returning, so storePluginDetails sees them as soon as
                // this method ends.
                storage.store( pluginDetail.getStoragePluginDetailKey(), pluginDetail );
            }
            // load and store the screenshots in background
            ForkJoinPool.commonPool().execute(() -> {
                for( PluginDetail pluginDetail : detailList )
                {
                    // Starting from the new count, the later loop deletes leftovers: a plugin that
                    // had 5 screenshots and now has 3 loses the stored indexes 3 and 4, and the
                    // loop stops at the first index with nothing stored.
                    int index = pluginDetail.getScreenshotCount();
                    for( int i = 0; i < index; i++ )
                    {
                        try
                        {
                            InputStream stream =
                                    openStoreStream( "/screenshot", new ScreenshotKey( pluginDetail, i ) );
                            byte[] image = IOFunctions.readBytes( stream );
                            storage.store( pluginDetail.getStorageScreenshotKey( i ), image );
                        }
                        catch( IOException e )
                        {
                            // A failed screenshot leaves whatever bytes were stored under that
                            // index before, or nothing.
                            LogManager.getConfigLogger().error( "Screenshot not found" );
                        }
                    }

                    // remove old screenshots if a plugin update has fewer
                    while( storage.exists( pluginDetail.getStorageScreenshotKey( index ) ) )
                    {
                        storage.remove( pluginDetail.getStorageScreenshotKey( index ) );
                        index++;
                    }
                }
                if( !detailList.isEmpty() )
                {
                    // Drops the cached engines so that the next search includes the new
                    // screenshots, and tells listeners to refresh.
                    clearCache(); // inform the user that the plugin store data are available
                }
            });
            return detailList;
        }
        return Collections.emptyList();

    }

    /**
     * @return the last error string on store communication or null
     */
    @Nullable
    public String getServerError()
    {
        return storage.load( "serverError", String.class );
    }

    /**
     * @return the last time we try to connect to the store or 0
     */
    public long getLastStoreQueryTime()
    {
        Long time = storage.load( "lastStoreQueryTime", Long.class );
        // A missing value reads as 0. Before any query the elapsed time is then the whole epoch
        // time, so startUpdateTask schedules the first check at its minimum delay.
        return time == null ? 0L : time.longValue();
    }

    /**
     * @return the last time we time we connect to the store successfully or 0. Between {@link #getServerError()} != null
     *         and <code>getLastSuccessfulStoreQueryTime()>getLastStoreQueryTime()</code> a user experience that the
     *         store data are not up to date.
     */
    public long getLastSuccessfulStoreQueryTime()
    {
        Long time = storage.load( "lastSuccessStoreQueryTime", Long.class );
        // Compared with getLastStoreQueryTime, a lower value shows that the latest attempt failed.
        return time == null ? 0L : time.longValue();
    }

    /**
     * Get a IndexSearchEngine for {@link PluginMergedDetails}. The engine should have at least ID and name all other
     * fields are optional.
     *
     * @param betaVersion if the beta version should be used in the search.
     * @return an IndexSearchEngine with an non empty data cache.
     */
    @Nonnull
    public IndexSearchEngine<PluginMergedDetails> getSearchEngine( boolean betaVersion )
    {
        // One engine per request language and beta flag, such as "engine:" + "de" + "true", so an
        // engine built for one language is never served for another.
        String key = "engine:" + ClientLocale.getThreadLocale().getLanguage() + betaVersion;
        @SuppressWarnings( "unchecked" )
        IndexSearchEngine<PluginMergedDetails> engine = (IndexSearchEngine<PluginMergedDetails>)cache.get( key );
        if (engine != null)
        {
            return engine;
        }
        
        // Built from stored data and the local plugin manager only, with no network access. The
        // engine stays valid until the next cache.clear.
        List<PluginMergedDetails> plugins = getPlugins( betaVersion );
        
        engine = new IndexSearchEngine<PluginMergedDetails>();
        try
        {
            // The weights rank matches: a hit in the name (100000) outweighs one in the
            // description (5000). id and category carry weight 0 and serve as filters for
            // getPlugin and getPlugins.
            engine.addTag( new LocalizedSearchTag( "id", new NoTokenTokenizer(), 0 ) );
            engine.addTag( new LocalizedSearchTag( "name", TextSearchTokenizer.DEFAULT, 100000 ) );
            engine.addTag( new LocalizedSearchTag( "description", TextSearchTokenizer.DEFAULT, 5000 ) );
            engine.addTag( new SearchTag( "category", new CollectionSearchTokenizer(), 0, false ) );

            // The app, version and flags tags exist only for a public store.
            if( isPublicStore() )
            {
                engine.addTag( new SearchTag( "app", new NoTokenTokenizer(), 0, false ) );
                engine.addTag( new LocalizedSearchTag( "version", new NoTokenTokenizer(), 0 ) );
                engine.addTag( new SearchTag( "flags", new CollectionSearchTokenizer(), 0, false ) );
            }

            // The data cache iterates the list built above. Each plugin becomes a field map
            // through PluginDetailsMap, which the tags read their values from.
            engine.setData( new AbstractSearchDataCache<PluginMergedDetails>() {


                public Map<String, Object> createCacheEntry( PluginMergedDetails plugin )
                {
                    return new PluginDetailsMap( plugin );
                }

                @Override
                public Iterator<PluginMergedDetails> iterator()
                {
                    return plugins.iterator();
                }

                @Override
                public Map getCacheEntry( Object data )
                {
                    return createCacheEntry( (PluginMergedDetails)data );
                }

            } );
        }
        catch( IOException e )
        {
            // addTag declares IOException; it is handed to ErrorCode.throwAny so that this method
            // need not declare it.
            ErrorCode.throwAny( e );
        }
        // Cached under the language and beta key until the next cache.clear.
        cache.put( key, engine );
        return engine;
    }

    /**
     * Get a plugins that are found in the plugin store and in the local system.
     *
     * @param query null for all plugins or filter for id or name.
     * @param category null for all categories or filter for a category.
     * @param betaVersion if the beta version should be used in the search.
     * @param app the app key to use with {@link #getAppName(String)} to filter. If null all plugins will be used.
     * @param forcedVersion the minor version a plugin must match, or empty for all versions.
     * @return a collection with plugin details
     */
    @Nonnull
    public Collection<PluginMergedDetails> getPlugins( @Nullable String query, @Nullable String category, boolean betaVersion, @Nullable String app, String forcedVersion )
    {
        IndexSearchEngine<PluginMergedDetails> engine = getSearchEngine( betaVersion );
        SearchCommand command = null;
        // An empty or null query starts with no conditions; otherwise the text builder parses the
        // query against the engine's tags.
        if( StringFunctions.isEmpty( query ) )
        {
            command = new SearchCommand( new SearchExpression[0] );
        }
        else
        {
            command = new TextSearchCommandBuilder( engine, query ).build();
        }
        // Every condition added below joins this AND expression, so all filters must match
        // together.
        AndSearchExpression expression = command.getSearchExpression();
        if( !StringFunctions.isEmpty( category ) )
        {
            expression.add( new SearchCondition( "category", SearchCondition.SearchTermOperator.Equals, category ) );
        }

        // The app filter keeps plugins whose app is PLUGIN_INETCORE_ID, PLUGIN_COWORK_ID or the
        // requested app, or whose flags name the requested app.
        if( !StringFunctions.isEmpty( app ) )
        {
            Set<String> apps = new HashSet<>();
            apps.add( PLUGIN_INETCORE_ID );
            apps.add( PLUGIN_COWORK_ID );
            apps.add( app );
            OrSearchExpression appQuery = new OrSearchExpression();
            appQuery.add( new SearchCondition( "app", SearchCondition.SearchTermOperator.IN, apps ) );
            appQuery.add( new SearchCondition( "flags", SearchCondition.SearchTermOperator.Equals, app ) );
            expression.add( appQuery );
        }
        // Accepts the exact version or a dotted extension: forcedVersion "1.2" matches "1.2" and
        // "1.2.7", but not "1.20".
        if( !StringFunctions.isEmpty( forcedVersion ) )
        {
            OrSearchExpression appQuery = new OrSearchExpression();
            appQuery.add( new SearchCondition( "version", SearchCondition.SearchTermOperator.Equals, forcedVersion ) );
            appQuery.add( new SearchCondition( "version", SearchCondition.SearchTermOperator.StartsWith, forcedVersion + "." ) );
            expression.add( appQuery );
        }

        // Adds a name condition with an empty prefix so that the command holds at least one
        // condition when neither a query nor a filter was given.
        if( expression.isEmpty() )
        {
            expression.add( new SearchCondition( "name", SearchCondition.SearchTermOperator.StartsWith, "" ) );
        }
        return engine.simpleSearch( command );
    }

    /**
     * @return the set of the available plugin ids and the ids of the plugins installed in this run.
     */
    @Nonnull
    protected Set<String> getInstalledPluginsIDs()
    {
        // plugins known to the plugin manager
        Set<String> installedPlugins = new HashSet<>( Arrays.asList( ServerPluginManager.getInstance().getAvailablePlugins() ) );
        // installed plugins in this run
        installedPlugins.addAll( pendingDescriptions.keySet() );
        return installedPlugins;
    }

    /**
     * Create merged details for all locale plugins and the store plugins
     *
     * @param betaVersion
     *            use beta version
     * @return a list of merged details.
     */
    @Nonnull
    protected List<PluginMergedDetails> getPlugins( boolean betaVersion )
    {
        // Names, descriptions and categories are resolved for the thread's locale, which is why
        // the engine cache key includes the language.
        Locale locale = ClientLocale.getThreadLocale();

        // Store keys come from storage only; installed plugins still appear even when the store
        // list is empty.
        List<ArtifactKey> storeKeyList = storeListAllPlugins();
        Map<String, Map<String, List<ArtifactKey>>> grouped = groupArtifactkeys(storeKeyList);

        List<PluginMergedDetails> mergedList = new ArrayList<PluginMergedDetails>();

        // Read once, so every plugin in this pass is judged in the same mode.
        final boolean recoveryMode = ConfigurationManager.isRecoveryMode();
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        for (String pluginId : getInstalledPluginsIDs())
        {
            // Uninstalled in this run: hidden even though the plugin manager may still list the
            // plugin until a restart.
            if (installStates.get(pluginId) == InstallState.Uninstalled)
            {
                continue;
            }
            AvailableState availableState;
            boolean activated = isActivated( pluginId, recoveryMode );
            availableState = activated ? AvailableState.Activated : AvailableState.Deactivated;
            String loadFailReason;
            boolean pluginLoaded;
            // In recovery mode the plugin manager's load state is not consulted, and a plugin
            // counts as loaded exactly when it is activated.
            if( recoveryMode )
            {
                loadFailReason = null;
                pluginLoaded = availableState == AvailableState.Activated;
            }
            else
            {
                pluginLoaded = pluginManager.isPluginLoaded( pluginId );
                Object pluginLoadError = pluginManager.getPluginLoadError( pluginId );
                // Load failures become messages: a Throwable gives "err.fatal" with its friendly
                // text, DEPENDENCY and VERSION get their own keys, DISABLED gives none because the
                // deactivated state already shows it, and any other object gives its toString.
                if( pluginLoadError instanceof Throwable )
                {
                    loadFailReason = MSG.getMsg( "err.fatal",
                                                 StringFunctions.getUserFriendlyErrorMessage( (Throwable)pluginLoadError ) );
                }
                else if( pluginLoadError == ServerPluginManager.PluginLoadFailCause.DISABLED )
                {
                    // already covered with activated flag
                    loadFailReason = null;
                }
                else if( pluginLoadError == ServerPluginManager.PluginLoadFailCause.DEPENDENCY )
                {
                    loadFailReason = MSG.getMsg( "plugin.error.dependency" );
                }
                else if( pluginLoadError == ServerPluginManager.PluginLoadFailCause.VERSION )
                {
                    loadFailReason = MSG.getMsg( "plugin.error.version" );
                }
                else if( pluginLoadError != null )
                {
                    loadFailReason = pluginLoadError.toString();
                }
                else
                {
                    loadFailReason = null;
                }
            }

            // Pending descriptions win, so a plugin installed or restored in this run shows the
            // version of its new file.
            ServerPluginDescription serverPlugin = findPluginDescription( pluginId );
            if( serverPlugin == null )
            {
                // the plugin was deleted in this run
                continue;
            }
            Version version = serverPlugin.getVersion();

            ArtifactKey updateKey = null;
            String betaUpdateVersion = null;
            // Removing the entry leaves only store-only plugins in grouped for the second loop
            // below.
            Map<String, List<ArtifactKey>> pluginMapEntry = grouped.remove(pluginId);

            if (pluginMapEntry != null)
            {
                // Only the minor-version group of the installed version is examined; if the store
                // offers none, the first group that the HashMap yields.
                List<ArtifactKey> versions = pluginMapEntry.getOrDefault( version.getMajor() + "." + version.getMinor(), pluginMapEntry.values().iterator().next() );
                // Newest version first, so the loop below can stop at the installed version.
                versions.sort((ArtifactKey a, ArtifactKey b) -> b.getVersionValue().compareTo(a.getVersionValue()));
                // Walks down to the installed version. With beta off, the first release above it
                // becomes updateKey and a beta met before it sets betaUpdateVersion to the highest
                // beta. For installed 1.2.3 and store 1.2.6 beta, 1.2.5 release and 1.2.2, beta
                // off yields update 1.2.5 with beta 1.2.6, and beta on yields update 1.2.6.
                for (int i = 0; i < versions.size(); i++)
                {
                    ArtifactKey artifactKey = versions.get(i);
                    if (version.isHigherOrEquals(artifactKey.getVersionValue()))
                    {
                        break;
                    }
                    if (betaVersion || MavenChannel.Release == artifactKey.getChannel())
                    {
                        updateKey = artifactKey;
                        break;
                    }
                    else
                    {
                        // get the first beta version
                        if (betaUpdateVersion == null)
                        {
                            betaUpdateVersion = artifactKey.getVersion();
                        }
                    }
                }
                // A deactivated plugin never shows as Updateable, even when the store has a newer
                // version.
                if( (updateKey != null || (betaVersion && betaUpdateVersion != null)) && availableState != AvailableState.Deactivated )
                {
                    availableState = AvailableState.Updateable;
                }
            }

            PluginMergedDetails details = createMergedDetails(serverPlugin, locale, availableState, loadFailReason, pluginLoaded, updateKey, betaUpdateVersion);
            mergedList.add(details);
        }

        // Store-only plugins: per minor group one key is offered, which is the newest release, or
        // the newest version of any channel when beta is on.
        List<ArtifactKey> filteredStoreKeys = new ArrayList<>();
        // maps pluginId + major/minor version to beta version
        Map<String, String> versionMap = new HashMap<>();

        for (Map<String, List<ArtifactKey>> pluginVersions : grouped.values())
        {
            // one plugin with the versions
            for (Entry<String, List<ArtifactKey>> entry : pluginVersions.entrySet())
            {
                // one version
                List<ArtifactKey> keyList = entry.getValue();
                keyList.sort((ArtifactKey a, ArtifactKey b) -> b.getVersionValue().compareTo(a.getVersionValue()));
                for (ArtifactKey key : keyList)
                {
                    // Trace for group 1.3 with 1.3.4 beta, 1.3.3 beta and 1.3.2 release, beta off:
                    // the map entry for the id plus "1.3" is set to 1.3.4, then to 1.3.3, and
                    // 1.3.2 is listed. A group holding only betas lists nothing while beta is off.
                    if ((betaVersion == false) && (key.getChannel() == MavenChannel.Beta) )
                    {
                        versionMap.put(key.getId() + entry.getKey(), key.getVersion());
                    }
                    else
                    {
                        filteredStoreKeys.add(key);
                        // Only the first accepted key of each group is listed.
                        break;
                    }
                }
            }
        }

        // Keys whose details were never fetched are dropped here, so a store plugin appears only
        // after its details are stored.
        List<PluginDetail> detailList = storePluginDetails(filteredStoreKeys);
        for (PluginDetail detail : detailList)
        {
            String app = detail.getApp();
            String pluginId = detail.getId();
            String version = detail.getVersion();
            Version versionValue = detail.getVersionValue();
            String name = detail.getDisplayName(locale);
            String description = detail.getDescription(locale);
            List<String> categories = detail.getCategories();
            String migration = ReleaseNotesUtils.createLocalizedChanges( detail.getMigration(), "migration",
                                                                         locale.getLanguage() );
            String changelog = ReleaseNotesUtils.createLocalizedChanges( detail.getChangelog(), "changes", locale.getLanguage() );
            AvailableState state;
            InstallState installState = installStates.get(pluginId);
            // Marked Installed in this run: the activation state is shown; anything else is
            // offered as Installable.
            if (installState != InstallState.Installed)
            {
                state = AvailableState.Installable;
            }
            else
            {
                state = isActivated( pluginId, recoveryMode ) ? AvailableState.Activated : AvailableState.Deactivated;
            }

            // For a store-only entry the store version is also the update version, which lets
            // downloadPlugin find a version to fetch. There is no load reason and the plugin
            // counts as not loaded.
            PluginMergedDetails details =
                new PluginMergedDetails( app, pluginId, version, state, null, false, name, description, categories,
                                         detail.getIcon(), detail.getTeaser(), detail.getScreenshots( storage ),
                                         changelog, migration, detail.getDependencies(),
                                         detail.getOptionalDependencies(), detail.getArtifactSize(), version,
                                         versionMap.get( pluginId + versionValue.getMajor() + "." + versionValue.getMinor() ),
                                         false,
                                         detail.getChannel(), InstallSource.Unknown, true, deinstallable,
                                         detail.getFlags() );
            mergedList.add( details );
        }
        return mergedList;
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "No user input for URl is used.")
    private PluginMergedDetails createMergedDetails( @Nonnull ServerPluginDescription serverPlugin, @Nonnull Locale locale,
                                                     AvailableState state, String loadFailReason,
                                                     boolean pluginLoaded, ArtifactKey updateKey, String betaUpdateVersion )
    {
        String updateVersion;
        MavenChannel channel;
        PluginDetail detail;
        // Store data for the update are used only when an update was found and its details were
        // stored; otherwise every field comes from the local plugin.
        if( updateKey == null )
        {
            updateVersion = null;
            channel = null;
            detail = null;
        }
        else
        {
            updateVersion = updateKey.getVersion();
            channel = updateKey.getChannel();
            // May be null if the details for the update key were never fetched, which also selects
            // the local branch below.
            detail = storage.load( updateKey.getStoragePluginDetailKey(), PluginDetail.class );
        }
        // Installed plugins carry no app value in the merged details.
        String app = null;
        String version = serverPlugin.getVersionString();
        String pluginId = serverPlugin.getId();
        ResourceFile location = serverPlugin.getLocation();
        String name;
        String description;
        List<String> categories;
        byte[] icon;
        byte[] teaser;
        List<byte[]> screenshots;
        String migration;
        String changelog;
        long artifactSize;
        Collection<String> dependencies;
        Collection<String> optionalDependencies;
        if( detail == null )
        {
            name = serverPlugin.getDisplayName( "id", locale );
            description = serverPlugin.getDescription( locale );
            // The group string is split at semicolons, for example "tools;admin" gives two
            // categories.
            categories = Arrays.asList( serverPlugin.getGroup().split( ";" ) );
            // Entries come from the archive's plugin.properties.d folder with that prefix
            // stripped, and are cached per plugin id.
            Map<String, byte[]> descriptionFiles = readDescriptionFiles( serverPlugin );
            icon = descriptionFiles.get( "icon.svg" );
            // Falls back to the icon URL of the description when the archive has no icon.svg; that
            // URL can also yield null.
            if( icon == null )
            {
                icon = readUrlBytes( serverPlugin.getIcon() );
            }
            teaser = descriptionFiles.get( "teaser.png" );
            screenshots = new ArrayList<>();
            // The map is a TreeMap, so screenshots come in file name order, such as screenshot_1
            // before screenshot_2.
            for( Entry<String, byte[]> entry : descriptionFiles.entrySet() )
            {
                if( entry.getKey().startsWith( "screenshot_" ) )
                {
                    screenshots.add( entry.getValue() );
                }
            }
            Version v = serverPlugin.getVersion();
            // Release notes are chosen per minor version: version 2.4.1 reads
            // "migration/migration.2.4.txt" and "changelog/changelog.2.4.txt".
            String migrationVersion = v.getMajor() + "." + v.getMinor();
            byte[] bytes = descriptionFiles.get( "migration/migration." + migrationVersion + ".txt" );
            migration = ReleaseNotesUtils.createLocalizedChanges( bytesToString( bytes ), "migration",
                                                                  locale.getLanguage() );
            bytes = descriptionFiles.get( "changelog/changelog." + migrationVersion + ".txt" );
            changelog = ReleaseNotesUtils.createLocalizedChanges( bytesToString( bytes ), "changes",
                                                                  locale.getLanguage() );
            // Size of the plugin file; without a location, the size is taken from the code source
            // URL of the plugin's class.
            if( location != null )
            {
                artifactSize = location.length();
            }
            else
            {
                try
                {
                    URLConnection connection = serverPlugin.getServerPlugin().getClass().getProtectionDomain()
                                                           .getCodeSource().getLocation().openConnection();
                    // getContentLength returns -1 when the length is unknown, which matches the
                    // failure value below.
                    artifactSize = connection.getContentLength();
                    // Opening the stream and closing it at once releases the connection; only the
                    // header length is needed.
                    connection.getInputStream().close();
                }
                catch( Throwable e )
                {
                    // Any failure, including a missing code source, leaves the size at -1.
                    artifactSize = -1L;
                }
            }
            dependencies = serverPlugin.getDependencyIds();
            optionalDependencies = serverPlugin.getOptionalDependencyIds();
        }
        else
        {
            name = detail.getDisplayName( locale );
            description = detail.getDescription( locale );
            categories = detail.getCategories();
            icon = detail.getIcon();
            teaser = detail.getTeaser();
            screenshots = detail.getScreenshots( storage );
            migration = ReleaseNotesUtils.createLocalizedChanges( detail.getMigration(), "migration",
                                                                  locale.getLanguage() );
            changelog = ReleaseNotesUtils.createLocalizedChanges( detail.getChangelog(), "changes",
                                                                  locale.getLanguage() );
            artifactSize = detail.getArtifactSize();
            dependencies = detail.getDependencies();
            optionalDependencies = detail.getOptionalDependencies();
        }
        boolean existsInAllPluginDirs = existsInAllPluginDirs( serverPlugin );
        InstallSource installSource = getInstallSource( pluginId );
        boolean canBeUninstalled = canBeUninstalled( serverPlugin );
        // Only plugins loaded from a file or persistence location can have their files deleted.
        boolean deinstallable = !isPublicStore() &&
            ((location instanceof FileResourceFile) || (location instanceof PersistenceResourceFile));
        if( deinstallable && !canBeUninstalled )
        {
            // only a plugin located in the last plugin dir can be removed
            List<ResourceFile> dirs = ServerPluginManager.getInstance().getPluginDirs();
            // With a single plugin dir or no location the flag is cleared; with several dirs only
            // a location under the last dir keeps it.
            if( dirs.size() != 1 && location != null )
            {
                ResourceFile clientDir = dirs.get( dirs.size() - 1 );
                deinstallable = location.getPath().startsWith( clientDir.getPath() );
            }
            else
            {
                deinstallable = false;
            }
        }
        return new PluginMergedDetails( app, pluginId, version, state, loadFailReason, pluginLoaded, name, description,
                                        categories, icon, teaser, screenshots, changelog, migration, dependencies,
                                        optionalDependencies, artifactSize, updateVersion, betaUpdateVersion,
                                        existsInAllPluginDirs, channel, installSource, canBeUninstalled, deinstallable,
                                        serverPlugin.getFlags() );
    }

    /**
     * Returns false for a plugin flagged core or hidden or the core plugin itself, and for any
     * plugin that such a plugin depends on directly. Dependencies of dependencies are not
     * followed.
     */
    private boolean canBeUninstalled( ServerPluginDescription description )
    {
        ServerPluginManager manager = ServerPluginManager.getInstance();
        String corePluginId = manager.getCorePluginId();
        String pluginId = description.getId();
        if( !(description.getFlags().contains( "core" ) ||
            description.getFlags().contains( "hidden" ) ||
            pluginId.equals( corePluginId )) )
        {
            // Scans every available plugin for a direct dependency on this id.
            for( String id : manager.getAvailablePlugins() )
            {
                ServerPluginDescription current = findPluginDescription( id );
                if( current != null && current.getDependencyIds().contains( pluginId ) )
                {
                    if( current.getFlags().contains( "core" ) ||
                        current.getFlags().contains( "hidden" ) ||
                        id.equals( corePluginId ) )
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only when a file named after the id with ".zip" exists in each of several plugin dirs;
     * a single dir always gives false.
     */
    private static boolean existsInAllPluginDirs( @Nonnull ServerPluginDescription pluginDescription )
    {
        List<ResourceFile> dirs = ServerPluginManager.getInstance().getPluginDirs();
        if( dirs.size() == 1 )
        {
            return false;
        }
        String name = pluginDescription.getId() + ".zip";
        for( ResourceFile resourceFile : dirs )
        {
            ResourceFile child = resourceFile.createChild( name );
            if( !child.exists() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Get one plugin with plugin id.
     *
     * @param pluginId the id
     * @param betaVersion if the beta version should be used in the search.
     * @param forcedVersion the minor version a plugin must match, or empty for all versions.
     * @return the details or null if the id does exists in this store.
     */
    public PluginMergedDetails getPlugin( String pluginId, boolean betaVersion, String forcedVersion )
    {
        IndexSearchEngine<PluginMergedDetails> engine = getSearchEngine( betaVersion );
        // Exact id match, narrowed by the same version filter that getPlugins applies.
        SearchCommand command = new SearchCommand( "id", SearchCondition.SearchTermOperator.Equals, pluginId );
        if( !StringFunctions.isEmpty( forcedVersion ) )
        {
            OrSearchExpression appQuery = new OrSearchExpression();
            appQuery.add( new SearchCondition( "version", SearchCondition.SearchTermOperator.Equals, forcedVersion ) );
            appQuery.add( new SearchCondition( "version", SearchCondition.SearchTermOperator.StartsWith, forcedVersion + "." ) );
            command.getSearchExpression().add( appQuery );
        }
        Set<PluginMergedDetails> details = engine.simpleSearch( command );
        // Null when the engine has no match; with several matches the set's iteration order
        // decides which is returned.
        return details.isEmpty() ? null : details.iterator().next();
    }

    /**
     * @return a list of all categories on the store or all categories for the current locale.
     * @param betaVersion if the beta version should be used in the search.
     * @param app the app key to use with {@link #getAppName(String)} to filter. If null all plugins will be used.
     * @param forcedVersion the minor version a plugin must match, or empty for all versions.
     */
    public List<LocalizedKey> getCategories( boolean betaVersion, String app, String forcedVersion )
    {
        // Uses stored category names only; the update task calls collectCategories with
        // forceUpdate set to refresh them from the store.
        return collectCategories( betaVersion, app, forcedVersion, false );
    }

    private List<LocalizedKey> collectCategories( boolean betaVersion, String app, String forcedVersion, boolean forceUpdate )
    {
        List<LocalizedKey> categories = new ArrayList<>();
        // Each category is resolved once even when many plugins share it.
        Set<String> added = new HashSet<>();
        for( PluginMergedDetails details : getPlugins( null, null, betaVersion, app, forcedVersion ) )
        {
            for( String category : details.getCategories() )
            {
                if( !added.add( category ) )
                {
                    continue;
                }
                String name;
                try
                {
                    // First the shared category bundle is tried with the key "group." plus the
                    // category.
                    name = ServerPluginDescription.PLUGIN_CATEGORIES_MSG.getBundle( ClientLocale.getThreadLocale() )
                                                                        .getString( "group." + category );
                }
                catch( MissingResourceException e )
                {
                    // Next the display name that a local plugin carrying the category gives under
                    // "group".
                    ServerPluginDescription plugin = findPluginDescription( details.getId() );
                    if( plugin != null )
                    {
                        name = plugin.getDisplayName( "group", ClientLocale.getThreadLocale() );
                    }
                    else
                    {
                        Map<String, String> data;
                        // Only during an update are names queried from the store. The request body
                        // is the set of categories seen so far, and a result is stored under
                        // "category-" plus the category.
                        if( forceUpdate )
                        {
                            data = queryStore( "/category/" + category, added, Map.class, String.class, String.class );
                            if( data != null )
                            {
                                storage.store( "category-" + category, data );
                            }
                        }
                        else
                        {
                            // Normal calls use the stored names only and send no request.
                            data = storage.load( "category-" + category, Map.class, String.class, String.class );
                        }
                        if( data != null )
                        {
                            name = PluginDetail.getLocalizedData( ClientLocale.getThreadLocale(), data, category );
                        }
                        else
                        {
                            // Without any name, the raw category key is shown.
                            name = category;
                        }
                    }
                }
                categories.add( new LocalizedKey( category, name ) );

            }
        }
        return categories;
    }

    /**
     * Download one plugin from plugin store based on the pluginId, beta version and the forced minor core version.
     *
     * @param pluginId the id of the plugin to download
     * @param betaVersion a beta version is allowed or only release;
     * @param forcedVersion major and minor version which should be used to find a plugin
     * @throws IOException
     *             if a IO problem occurs or the plugin is not available.
     */
    public void downloadPlugin( String pluginId, boolean betaVersion, String forcedVersion ) throws IOException
    {
        // Uses the cached engine, so the plugin must be installed or present in the stored store
        // data.
        PluginMergedDetails details = getPlugin( pluginId, betaVersion, forcedVersion );
        if( details == null )
        {
            LogManager.getConfigLogger()
                      .error( "Download plugin " + pluginId + " with version " + forcedVersion + " not found" );
            throw new IOException( "Plugin ID '" + pluginId + "' is not available." );
        }
        // For store-only entries these are the store version and channel; for installed plugins
        // without an update both are null and nothing is downloaded.
        String version = details.getUpdatedVersion();
        MavenChannel channel = details.getUpdatedChannel();
        LogManager.getConfigLogger().info( "Download plugin " + pluginId + " with version " + forcedVersion + " find version " + version + " on channel " + channel );
        if( version != null && channel != null )
        {
            ArtifactKey artifactKey = new ArtifactKey( pluginId, version, channel );
            try
            {
                downloadArtifact( artifactKey );
            }
            catch( UnknownHostException e )
            {
                // UnknownHostException is caught before its superclass IOException, so an
                // unreachable host gets its own message.
                LogManager.getConfigLogger().debug( e );
                // The message supplier runs only when the message is requested, and names the
                // plugin by its display name.
                throw new LocalizedIOException( () -> {
                    return MSG.getMsg( "err.downloadUnknownHost", details.getName(), e.getMessage() );
                }, e );
            }
            catch( IOException e )
            {
                LogManager.getConfigLogger().debug( e );
                throw new LocalizedIOException( () -> {
                    return MSG.getMsg( "err.download", details.getName(),
                                       StringFunctions.getUserFriendlyErrorMessage( e ) );
                }, e );
            }
        }
        else
        {
            // The plugin may have been installed meanwhile, so this case is only logged and not
            // thrown.
            LogManager.getConfigLogger().info( "No download available for: " + pluginId + " - This plugin may have been installed in parallel." );
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    void downloadArtifact( @Nonnull ArtifactKey artifactKey ) throws IOException
    {
        // Checked before contacting the store, so a caller without configuration permission causes
        // no download.
        checkConfigPermission();

        // A copy of the key is sent as the request body; the stream is closed once the install
        // ends or fails.
        try(InputStream stream = openStoreStream("/download", new ArtifactKey( artifactKey )))
        {
            installFromStream( stream,
                               MavenChannel.Release == artifactKey.getChannel()
                                                       ? InstallSource.Release
                                                       : InstallSource.Beta,
                               SystemEventLog.PluginInstalled );
        }
    }

    /**
     * Remove one plugin file from this plugin or uninstalled an update.
     *
     * @param pluginId the id of the plugin that should stop working.
     * @param isInUpdateState <code>true</code> if the plugin should be in the "updated required" state. <code>false</code> uninstall complete plugin.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    public void uninstallPlugin( @Nonnull String pluginId, boolean isInUpdateState )
    {
        // Checked before any file is touched.
        checkConfigPermission();
        List<ResourceFile> dirs = ServerPluginManager.getInstance().getPluginDirs();
        // The update-state path deletes only the copy in the last plugin dir.
        if( isInUpdateState )
        {
            // uninstall the update location
            deleteArtifactFile(pluginId, dirs.get(dirs.size() - 1));
            // if the plugin exists in the plugin dir restore the installed state
            ResourceFile lowerPlugin = dirs.get(0).createChild(pluginId + ".zip");
            // If the first dir still holds the plugin and its description can be read, that
            // description becomes pending and the method returns without logging, so the plugin
            // stays listed with the older version.
            if (lowerPlugin.exists())
            {
                ServerPluginDescription lowerDescription = ServerPluginDescription.create(lowerPlugin, null, LogManager.getConfigLogger());
                if (lowerDescription != null)
                {
                    pendingDescriptions.put(pluginId, lowerDescription);
                    cache.clear();
                    return;
                }
            }
        }
        else
        {
            // uninstall all locations
            for (ResourceFile dir : dirs)
            {
                deleteArtifactFile(pluginId, dir);
            }
            ServerPluginDescription description = findPluginDescription(pluginId);
            if (description != null) {
                ResourceFile resourceFile = description.getLocation();
                if (resourceFile != null)
                {
                    // delete the file the plugin was loaded from
                    new File( resourceFile.toString() ).delete();
                }
            }
        }
        // Also reached from the update-state path when no older plugin could be restored.
        SystemEventLog.PluginUninstalled.log( pluginId );
        pendingDescriptions.remove( pluginId );
        // Uninstalled hides the plugin in getPlugins for the rest of this run, and the install
        // source is reset.
        installStates.put( pluginId, InstallState.Uninstalled );
        storeInstallSource( pluginId, InstallSource.Unknown );
        cache.clear();
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    private void deleteArtifactFile(String pluginId, ResourceFile dir)
    {
        // Only file and persistence dirs are handled; the results of the deletes are not checked.
        if (dir instanceof FileResourceFile)
        {
            File pluginDir = ((FileResourceFile) dir).getFile();
            File pluginFile = new File(pluginDir, pluginId + ".zip");
            pluginFile.delete();
        }
        else if (dir instanceof PersistenceResourceFile)
        {
            PersistenceEntry pe = ((PersistenceResourceFile) dir).getEntry();
            pe.resolve( pluginId + ".zip" ).deleteValue();
        }
    }

    /**
     * Upload a plugin or update and activate it.
     *
     * @param inputStream the stream with the plugin data
     * @return the plugin key for the stored archive.
     * @throws IOException
     *             if the stream data could not be read.
     * @throws ClientMessageException
     *             if the data are not a plugin
     */
    @Nullable
    public ArtifactKey uploadPlugin( InputStream inputStream ) throws IOException, ClientMessageException
    {
        // Uploads are recorded with the SideLoad source and the upload event.
        return installFromStream(inputStream, InstallSource.SideLoad, SystemEventLog.PluginUploaded);
    }

    /**
     * Writes the contents of the inputStream to a temp file. If the file is a valid plugin then it will moved and loaded
     * there is no other plugin of the same version loaded.
     *
     * @param inputStream the input stream of the archive or jar file.
     * @param installSource delivered by
     * @param eventLog the log to use to log
     * @return the archive key if it was a plugin and could be loaded
     * @throws IOException
     *             if an IO problems occurs.
     * @throws ClientMessageException
     *             if the plugins does not work with the current core.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    private ArtifactKey installFromStream( InputStream inputStream, InstallSource installSource, SystemEventLog eventLog ) throws IOException, ClientMessageException
    {
        // Checked before reading the stream, so no temp file is written without permission.
        checkConfigPermission();

        List<ResourceFile> dirs = ServerPluginManager.getInstance().getPluginDirs();
        // Installs always go to the last plugin dir.
        ResourceFile coreDir = dirs.get( dirs.size() - 1 );
        File tempFile = null;
        try
        {
            File dir = null;
            if (coreDir instanceof FileResourceFile)
            {
                dir = ((FileResourceFile) coreDir).getFile();
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            else if (coreDir instanceof PersistenceResourceFile)
            {
                // persist resources does not have a direct access on local file system
                // use the default temp dir to create the temp file
            }
            else
            {
                throw new InternalError(coreDir.getClass().getName());
            }
            // With dir null, createTempFile uses the default temporary directory.
            tempFile = File.createTempFile( "~tmp", ".plugin", dir );
            try(FileOutputStream fos = new FileOutputStream(tempFile))
            {
                // The whole stream is copied first because the description can only be read from a
                // file.
                IOFunctions.copyData(inputStream, fos);
            }

            ResourceFile pluginFile = new FileResourceFile(tempFile);
            ServerPluginDescription pluginDescription = ServerPluginDescription.create(pluginFile, null, LogManager.getConfigLogger());
            // Not readable as a plugin: it is tried as a jar with a manifest. The finally block
            // still deletes the temp file if installFromFile did not move it.
            if (pluginDescription == null)
            {
                return installFromFile(tempFile, installSource , eventLog);
            }
            // Core compatibility is a string prefix test: a dependency "3.1" accepts core "3.1.5"
            // and rejects "3.2.0". Plugins without such a dependency skip the test.
            String inetcoreDependency = pluginDescription.getDependencyVersion("inetcore");
            if (!StringFunctions.isEmpty(inetcoreDependency))
            {
                ServerPluginDescription coreDescription = findPluginDescription("inetcore");
                if (coreDescription != null && !coreDescription.getVersionString().startsWith(inetcoreDependency))
                {
                    throw new ClientMessageException(MSG.getMsg("err.incompatibleVersion",
                                                                pluginDescription.getDisplayName("id", ClientLocale.getThreadLocale()),
                                                                pluginDescription.getVersionString(),
                                                                coreDescription.getVersionString()));
                }
            }

            String pluginId = pluginDescription.getId();
            if (IOFunctions.isPathTraversal(pluginId))
            {
                // the id must not point outside of the plugin dir
                return null;
            }

            ServerPluginDescription installed = findPluginDescription(pluginId);
            // The same version installs again; only a strictly newer installed version blocks the
            // install.
            if (installed != null && installed.getVersion().isHigherThan( pluginDescription.getVersion() ))
            {
                throw new ClientMessageException( MSG.getMsg( "err.newerVersionInstalled",
                                                              pluginDescription.getDisplayName( "id",
                                                                                                ClientLocale.getThreadLocale() ),
                                                              pluginDescription.getVersionString(),
                                                              installed.getVersionString() ) );
            }

            if (coreDir instanceof FileResourceFile)
            {
                // The final name is always the id plus ".zip", replacing any earlier copy.
                File target = new File(dir, pluginId + ".zip");
                pluginFile = new FileResourceFile(target);
                // The path-keyed semaphore plus its monitor serialize this replacement with
                // readDescriptionFiles reading the same file.
                try (Semaphore lock = getSemaphore(pluginFile))
                {
                    synchronized (lock)
                    {
                        //noinspection ResultOfMethodCallIgnored
                        target.delete();

                        try
                        {
                            // REPLACE_EXISTING also covers a file recreated between the delete and
                            // the move.
                            Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        catch (Throwable e)
                        {
                            throw new ClientMessageException(MSG.getMsg("err.overridePlugin",
                                                                        pluginDescription.getDisplayName("id", ClientLocale.getThreadLocale()),
                                                                        StringFunctions.getUserFriendlyErrorMessage(e)));
                        }
                    }
                }
            }
            else if (coreDir instanceof PersistenceResourceFile)
            {
                PersistenceEntry entry = ((PersistenceResourceFile) coreDir).getEntry();
                entry = entry.resolve( pluginId + ".zip" );
                pluginFile = new PersistenceResourceFile( entry );
                try (Semaphore lock = getSemaphore(pluginFile))
                {
                    synchronized (lock)
                    {
                        try (InputStream fis = new FileInputStream( tempFile ))
                        {
                            // Persistence storage receives the temp file's bytes; the temp file
                            // itself is deleted in finally.
                            entry.setInputStream( fis );
                        }
                    }
                }
            }

            // Read again from the final location, so the pending description points at the
            // installed file rather than the temp file.
            pluginDescription = ServerPluginDescription.create(pluginFile, null, LogManager.getConfigLogger());
            if (pluginDescription == null)
            {
                return null;
            }
            pendingDescriptions.put(pluginId, pluginDescription);
            installStates.put( pluginId, InstallState.Installed );
            storeInstallSource( pluginId, installSource );
            cache.clear();
            eventLog.log( pluginId, pluginDescription.getVersionString() );
            // The returned key uses the Uploaded channel whatever the install source was.
            return new ArtifactKey(pluginId, pluginDescription.getVersionString(), MavenChannel.Uploaded);
        }
        finally
        {
            if( tempFile != null )
            {
                // After a successful move the temp file no longer exists, and delete just returns
                // false.
                tempFile.delete();
            }
        }
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Input come from admin" )
    private ArtifactKey installFromFile( File pluginFile, InstallSource installSource, SystemEventLog eventLog )
            throws IOException, ClientMessageException
    {
        ArtifactKey archiveKey;
        String name;
        String version;
        // The manifest is the only entry read from an archive that is not a plugin.
        try( ArchiveFile archiveFile = new FileResourceFile( pluginFile ).createArchiveFile() )
        {
            ZipEntry manifest = archiveFile.getEntry( "META-INF/MANIFEST.MF" );
            if( manifest == null )
            {
                return null;
            }
            Properties mainAttributes = new Properties();
            // Properties accepts ':' as the key-value separator, so manifest lines of the form
            // "Name: value" load as properties.
            mainAttributes.load( archiveFile.getInputStream( manifest ) );
            // Specification attributes are preferred over Implementation attributes, for the title
            // and for the version.
            name = mainAttributes.getProperty( "Specification-Title" );
            if( name == null )
            {
                name = mainAttributes.getProperty( "Implementation-Title" );
            }
            version = mainAttributes.getProperty( "Specification-Version" );
            if( version == null )
            {
                version = mainAttributes.getProperty( "Implementation-Version" );
            }
            // Without a name or version, or with a name that would leave the folder, nothing is
            // installed and null is returned.
            if( name == null || version == null || IOFunctions.isPathTraversal( name ) )
            {
                return null;
            }
            archiveKey = new ArtifactKey( name, version, MavenChannel.Uploaded );
        }

        // Jars can only be placed when the core runs from a jar under the process starter.
        File coreFile = IOFunctions.getFile( getCoreLocation() );
        if( coreFile.getName().endsWith( ".jar" ) && ProcessStarter.isProcessStarterRunning() )
        {
            File dir = coreFile.getParentFile();
            String plugName = archiveKey.getId() + ".jar";
            // Only a jar that already sits beside the core is replaced. The new jar is staged in
            // the "pending-update" folder instead of overwriting the loaded jar.
            if( new File( dir, plugName ).exists() )
            {
                dir = new File( dir, "pending-update" );
                dir.mkdirs();
                File target = new File( dir, plugName );
                try( Semaphore lock = getSemaphore( new FileResourceFile( target ) ) )
                {
                    synchronized( lock )
                    {
                        target.delete();

                        try
                        {
                            Files.move( pluginFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
                        }
                        catch( Throwable e )
                        {
                            throw new ClientMessageException( MSG.getMsg( "err.overridePlugin",
                                                                          plugName,
                                                                          StringFunctions.getUserFriendlyErrorMessage( e ) ) );
                        }
                    }
                }
            }
            else
            {
                // A jar with no existing counterpart beside the core is refused.
                throw new ClientMessageException( MSG.getMsg( "err.notcorefile", plugName, new File( dir, plugName ) ) );
            }

            // The pending description copies the known plugin with the new version string; names
            // the plugin manager does not know are staged but not listed.
            ServerPluginDescription plugin = ServerPluginManager.getInstance().getPluginDescription( name );
            if( plugin != null )
            {
                pendingDescriptions.put(name, ServerPluginDescription.create( plugin, version ));
                installStates.put( name, InstallState.Installed );
                storeInstallSource( name, installSource );
                cache.clear();
                eventLog.log( name, version );
            }
            return archiveKey;
        }
        // Not running from a jar under the starter, so the upload is refused.
        LogManager.getConfigLogger().warn( "Detected core file: " + coreFile );
        throw new ClientMessageException( MSG.getMsg( "err.coredir" ) );
    }

    /**
     * @return the URL from the core jar or directory.
     */
    URL getCoreLocation()
    {
        // Location of the jar or folder holding ProcessStarter, which serves as the core's
        // location for installFromFile and readDescriptionFiles.
        return ProcessStarter.class.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * Get the plugin description, takes additionally uploaded plugins into account. Uploaded plugins have a higher
     * priority than the loaded ones.
     *
     * @param pluginId the plugin id
     * @return a description or null
     */
    @Nullable
    private ServerPluginDescription findPluginDescription( String pluginId )
    {
        ServerPluginDescription description = pendingDescriptions.get( pluginId );
        if( description != null )
        {
            return description;
        }
        return ServerPluginManager.getInstance().getPluginDescription( pluginId );
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Input come from plugin store")
    @Nullable
    private static byte[] readUrlBytes( @Nullable URL url )
    {
        // A null URL or a read error yields a null icon; errors are logged.
        if( url == null )
        {
            return null;
        }
        try
        {
            return IOFunctions.readBytes( url.openStream() );
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
            return null;
        }
    }

    /**
     * Deactivate a plugin.
     *
     * @param pluginId the id.
     * @return <code>true</code> if the server have to re-start to enforce the deactivation.
     */
    public boolean deactivate( String pluginId )
    {
        // Returns whether a restart is needed, as computed by setActivated.
        return setActivated( pluginId, SystemEventLog.PluginDeactivated, false );
    }

    /**
     * Activate a plugin.
     *
     * @param pluginId the id.
     * @return <code>true</code> if the server have to re-start to enforce the activation.
     */
    public boolean activate( String pluginId )
    {
        return setActivated( pluginId, SystemEventLog.PluginActivated, true );
    }

    private boolean setActivated( String pluginId, SystemEventLog eventLog, boolean activated )
    {
        checkConfigPermission();

        // The event is logged before the configuration changes.
        eventLog.log( pluginId );
        // The recovery configuration when one is set, otherwise the current one.
        Configuration config = getActivationConfiguration();
        Map<String, Boolean> configMap = activatedPluginsConfig.get();
        // The flag is written into the map read from the value, and the whole map is stored under
        // PLUGINS_ACTIVATED.
        configMap.put( pluginId, activated );
        config.putValue( ConfigKey.PLUGINS_ACTIVATED, configMap );

        // Drops the engines so that the next search shows the new activation state.
        cache.clear();

        // True when the loaded state differs from the requested one; for example, activating a
        // plugin that is not loaded returns true.
        return ServerPluginManager.getInstance().isPluginLoaded( pluginId ) != activated;
    }

    @Nonnull
    private static Configuration getActivationConfiguration()
    {
        Configuration config = null;
        ConfigurationManager manager = ConfigurationManager.getInstance();
        // Falls back to the current configuration when no recovery id is set or that configuration
        // cannot be found.
        String configId = ConfigurationManager.getRecoveryConfiguration();
        if( configId != null )
        {
            config = manager.get( configId );
        }
        if( config == null )
        {
            config = manager.getCurrent();
        }
        return config;
    }

    private boolean isActivated( String pluginId, boolean recoveryMode )
    {
        // An explicit flag always wins over the rules below.
        Boolean activated = activatedPluginsConfig.get().get( pluginId );
        if( activated != null )
        {
            return activated.booleanValue();
        }
        // In recovery mode plugins count as activated by default unless flagged optional, and
        // unknown ids count as inactive.
        if( recoveryMode )
        {
            ServerPluginDescription plugin = findPluginDescription( pluginId );
            if( plugin == null )
            {
                return false;
            }
            // optional must be explicitly activated
            return !plugin.getFlags().contains( "optional" );
        }
        // Otherwise a plugin without a flag counts as activated exactly when it is loaded.
        return ServerPluginManager.getInstance().isPluginLoaded( pluginId );
    }

    @Nonnull
    private Map<String, byte[]> readDescriptionFiles( @Nonnull ServerPluginDescription description )
    {
        // Cached per plugin id until the next cache.clear.
        String key = "description:" + description.getId();
        @SuppressWarnings( "unchecked" )
        Map<String, byte[]> result = (Map<String, byte[]>)cache.get( key );
        if( result != null )
        {
            return result;
        }
        ResourceFile locationPath = description.getLocation();
        if( locationPath == null )
        {
            // The core has no plugin location, so its jar or folder is read instead.
            if( "inetcore".equals( description.getId() ) )
            {
                File coreFile = IOFunctions.getFile( getCoreLocation() );
                locationPath = new FileResourceFile( coreFile );
            }
        }
        if( locationPath == null || !locationPath.exists() )
        {
            // A missing file caches an empty map, so the file system is not probed again on each
            // call.
            result = Collections.emptyMap();
            cache.put( key , result );
            return result;
        }
        // Only entries under this folder are kept, with the prefix stripped:
        // "plugin.properties.d/icon.svg" becomes "icon.svg".
        String prefix = "plugin.properties.d/";
        result = new TreeMap<>();
        // The same lock as installFromStream, so a file is not read while it is being replaced.
        try( Semaphore fileLock = getSemaphore( locationPath ) )
        {
            synchronized( fileLock )
            {
                try( ArchiveFile archive = locationPath.createArchiveFile() )
                {

                    ZipEntry entry;
                    while( (entry = archive.getNextEntry()) != null )
                    {
                        String fileName = entry.getName();
                        if (fileName.startsWith( prefix ))
                        {
                            fileName = fileName.substring( prefix.length() );
                            byte[] entryData = IOFunctions.readBytes( archive.getInputStream( entry ) );
                            result.put( fileName, entryData );
                        }
                    }
                }
            }
        }
        catch( IOException e )
        {
            // On a read error the entries read so far are kept and cached.
            LogManager.getConfigLogger().error( e );
        }
        cache.put( key, result );
        return result;
    }

    private static Semaphore getSemaphore( @Nonnull ResourceFile locationPath )
    {
        // Keyed by absolute path, so different ResourceFile objects for one file use the same key.
        return ThreadUtils.getSemaphore( locationPath.getAbsolutePath() );
    }

    @Nullable
    private static String bytesToString( @Nullable byte[] bytes )
    {
        // Decoded as UTF-8; null stays null, so missing release notes stay missing.
        return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }

    private void storeInstallSource( @Nonnull String pluginId, InstallSource source )
    {
        Map<String, InstallSource> map = getInstallSources();
        // An unchanged value causes no storage write. A null source leaves the id in the map with
        // a null value, which getInstallSource reads as Unknown.
        if( map.get( pluginId ) == source )
        {
            return;
        }
        // Mutates the cached map, so readers see the change at once, then writes the whole map to
        // storage.
        map.put( pluginId, source );
        storage.store( "installSources", map );
    }

    @Nonnull
    private InstallSource getInstallSource( @Nonnull String pluginId )
    {
        InstallSource source = getInstallSources().get( pluginId );
        // Plugins without a recorded source report Unknown.
        return source == null ? InstallSource.Unknown : source;
    }

    @Nonnull
    private Map<String, InstallSource> getInstallSources()
    {
        @SuppressWarnings( "unchecked" )
        Map<String, InstallSource> all = (Map<String, InstallSource>)cache.get( "installSources" );
        if( all == null )
        {
            all = storage.load( "installSources", Map.class, String.class,
                                InstallSource.class );
            if( all == null )
            {
                // A new empty map is cached as well, so the first source written goes into it.
                all = new HashMap<>();
            }
            cache.put( "installSources", all );
        }
        return all;
    }

    /**
     * Start a regular task to ask for plugin updates. This must be called on activation
     */
    public void startUpdateTask()
    {
        // A public store gets no update task.
        if( isPublicStore() )
        {
            return;
        }
        UpdateTask old = updateTask;
        // The new task replaces the field before the old one is cancelled, and it is kept even
        // when scheduling is disabled below, so silentUpdate and blockingUpdate can still run it.
        UpdateTask updateTask = this.updateTask = new UpdateTask();
        if( old != null )
        {
            old.cancel();
        }
        long softUpdateInterval = STORE_UPDATEINTERVAL.get();
        // An interval of 0 or less schedules nothing and removes the plugin-update notification.
        if( softUpdateInterval <= 0 )
        {
            NotificationManager.getInstance().unregisterGenerator( pluginUpdateNotificationId );
            NotificationManager.getInstance().clearGeneratorState( pluginUpdateNotificationId );
            return;
        }
        // The delay depends on the stored last query time, so scheduling runs on the common pool
        // instead of the caller's thread.
        ForkJoinPool.commonPool().execute( () -> {
            // Days to milliseconds: 1 day is 86,400,000 ms.
            long updateInterval = softUpdateInterval * 24 * 60 * 60 * 1000;
            long lastStoreQueryTime = getLastStoreQueryTime();
            // Remaining time of the current interval: a 1-day interval with the last query 20
            // hours ago gives a delay of 4 hours.
            long delay = updateInterval - (System.currentTimeMillis() - lastStoreQueryTime);
            // An overdue interval, or a running marker left by an interrupted run, starts the
            // first check after 10 seconds.
            if( delay < 10000 ||
                storage.load( "updateRunning", String.class ) != null )
            {
                delay = 10000;
            }
            // After the first run the task repeats every interval.
            DefaultTimer.getInstance().schedule( updateTask, delay, updateInterval );
            // When no check is imminent, the notifications are rebuilt from stored data right away
            // instead of waiting for the first run.
            if( delay > 10000 )
            {
                updateTask.updateAppNotification( getWebsiteDownload() );
                updateTask.updatePluginNotification();
            }
        } );
    }

    /**
     * Initiate a run of the update tasks
     *
     * @param force if the result if within the time range, ignored
     */
    public void silentUpdate( boolean force )
    {
        if( updateTask == null )
        {
            return;
        }
        // Without force, a query within the last hour (3,600,000 ms) skips the run.
        if( !force && getLastStoreQueryTime() + 3600 * 1000 > System.currentTimeMillis() )
        {
            // do not query the store too often
            return;
        }
        // Runs on the common pool, so the caller returns at once.
        ForkJoinPool.commonPool().execute( () -> updateTask.run() );
    }

    /**
     * Initiate a run of the update tasks. Important the calling thread is blocked for the time, this is a experienced
     * delay of a few seconds to a minute.
     */
    public void blockingUpdate()
    {
        if( updateTask == null )
        {
            return;
        }
        // Runs on the caller's thread, and returns at once if another run holds the running flag.
        updateTask.runImpl();
    }

    /**
     * @return if an update is running on the store and locals
     */
    public boolean isUpdateRunning()
    {
        // Reads the stored marker, which is set for the whole of a runImpl call.
        return storage.load( "updateRunning", String.class ) != null;
    }

    /**
     * @return the {@link WebsiteDownloadResponseData} from the store.
     */
    public WebsiteDownloadResponseData getWebsiteDownload()
    {
        // Stored by the update task only when the website reports a newer version than the one
        // stored before; null until then.
        return storage.load( "WebsiteDownload", WebsiteDownloadResponseData.class );
    }

    /**
     * @return the last changes from the store as html document.
     */
    public String getChangesDocument()
    {
        // Stored together with the website download data by the update task.
        return storage.load( "ChangesDocument", String.class );
    }

    /**
     * Add a listener to the manager.
     *
     * @param listener to add.
     */
    public void addListener( @Nonnull PluginChangeListener listener )
    {
        listeners.add( listener );
    }

    private void checkConfigPermission()
    {
        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) )
        {
            throw new AccessDeniedException( Permission.CONFIGURATION );
        }
    }

    /**
     * Make the search data invalid.
     */
    protected void clearCache()
    {
        // Drops engines, description maps and install sources. Listener errors are logged, so one
        // failing listener does not stop the others.
        cache.clear();
        for( PluginChangeListener listener : listeners )
        {
            try
            {
                listener.refresh();
            }
            catch( Exception e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    /**
     * @return the display name of the application.
     */
    @Nonnull
    public static String getAppName( @Nonnull String appValue )
    {
        String appName;
        // Known app keys map to fixed display names; any other key is returned unchanged. A null
        // argument makes the string switch throw NullPointerException.
        switch( appValue )
        {
            case PLUGIN_INETCORE_ID:
                appName = "Acme Enterprise";
                break;
            case PLUGIN_HELPDESK_ID:
                appName = "Acme HelpDesk";
                break;
            case PLUGIN_COWORK_ID:
                appName = "Acme CoWork";
                break;
            case PLUGIN_REPORTING_ID:
                appName = "Acme Clear Reports";
                break;
            case PLUGIN_PDFC_ID:
                appName = "Acme PDFC";
                break;
            default:
                appName = appValue;
                break;
        }
        return appName;
    }

    /**
     * A basic search tag with i18n support.
     */
    static class LocalizedSearchTag extends SearchTag
    {

        /**
         * Create a new instance.
         *
         * @param tag The key for the field.
         * @param tokenizer A valid SearchTokenizer instance to tokinize cachValue.
         * @param weight The weight for the relevance of this tag.
         */
        LocalizedSearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int weight )
        {
            super( tag, tokenizer, weight );
        }

        /**
         * Get the localized name for the tag.
         *
         * @return the name for the tag.
         */
        @Nonnull
        @Override
        public String getDisplayName()
        {
            // The label key is "searchtag." plus the tag, for example "searchtag.name".
            return PluginConfigManager.MSG.getMsg( "searchtag." + getTag() );
        }
    }

    /**
     * Timer task performing one store check per run; runImpl keeps runs from overlapping.
     */
    private class UpdateTask extends DefaultTimerTask
    {

        /**
         * Guarded by the task's monitor.
         */
        private boolean running;

        /**
         * Runs the update check once; concurrent calls return immediately.
         */
        public void runImpl()
        {
            // The flag is checked and set under the monitor, but the long-running check itself
            // runs outside it. A second caller therefore returns at once instead of waiting
            // for the first run to finish, and leaves the flag and the marker of that run alone.
            synchronized( this )
            {
                if( running )
                {
                    // another run is in progress
                    return;
                }
                else
                {
                    running = true;
                }
            }
            try
            {
                // The marker is stored before the work and cleared in finally, so isUpdateRunning
                // and startUpdateTask see it during the run and not after it, even if the check
                // throws.
                storage.store( "updateRunning", "true" );
                checkForUpdates();
            }
            finally
            {
                storage.store( "updateRunning", null );
                synchronized( this )
                {
                    running = false;
                }
            }
        }

        private void checkForUpdates()
        {
            boolean updateUI = false;
            // Listeners are marked busy for the run and released at the end of this method.
            for( PluginChangeListener listener : listeners )
            {
                listener.setBusy( true );
            }
            // The previous error is kept to detect whether the store became reachable or
            // unreachable in this run.
            String lastServerError = getServerError();

            // The only list query to the store; on failure the previously stored list is used.
            List<ArtifactKey> storeKeyList = fetchStoreArtifactKeys();
            List<ArtifactKey> selectedStoreKeys = new ArrayList<>();
            Map<String, Map<String, List<ArtifactKey>>> groupedKeys = groupArtifactkeys( storeKeyList );

            for( Map<String, List<ArtifactKey>> pluginVersions : groupedKeys.values() )
            {
                // one plugin with the versions
                for( Entry<String, List<ArtifactKey>> entry : pluginVersions.entrySet() )
                {
                    // one version
                    List<ArtifactKey> keyList = entry.getValue();
                    // Newest first, so per minor group the newest beta above the newest release
                    // and the newest release itself are selected: 1.3.4 beta, 1.3.3 beta and 1.3.2
                    // release select 1.3.4 and 1.3.2.
                    keyList.sort((ArtifactKey a, ArtifactKey b) -> b.getVersionValue().compareTo(a.getVersionValue()));
                    boolean foundBeta = false;
                    for( ArtifactKey key : keyList )
                    {
                        if( key.getChannel() == MavenChannel.Beta )
                        {
                            if( !foundBeta )
                            {
                                // load extra info on first build
                                addIfChanged( selectedStoreKeys, key );
                            }
                            foundBeta = true;
                        }
                        else
                        {
                            // release, load info and no beta
                            addIfChanged( selectedStoreKeys, key );
                            break;
                        }
                    }
                }
            }
            // Details are requested only for keys whose stored details are missing or carry
            // another version.
            List<PluginDetail> detailList = fetchPluginDetails( selectedStoreKeys );

            // update the cache in the defined intervals
            collectCategories( true, null, null, true );

            // drop the cached search data
            cache.clear();

            // force a browser update on some events
            updateUI = !detailList.isEmpty();
            try
            {
                // Local subclass that calls init in its constructor and exposes the protected
                // getChangesDocument with false.
                class ChangesConnector extends WebsiteDownloadConnector
                {
                    ChangesConnector()
                    {
                        init();
                    }

                    String getChangesDocument() throws IOException
                    {
                        return super.getChangesDocument( false );
                    }
                }
                ChangesConnector downloadConnector = new ChangesConnector();
                WebsiteDownloadResponseData newVersionData = downloadConnector.getWebsiteDownloadResponseData();
                if( newVersionData != null )
                {
                    WebsiteDownloadResponseData oldVersionData = getWebsiteDownload();
                    // Stored only when newer than the stored version; the changes document is
                    // fetched and stored together with it.
                    if( oldVersionData == null || new Version( newVersionData.getVersion() ).isHigherThan( new Version( oldVersionData.getVersion() ) ) )
                    {
                        storage.store( "WebsiteDownload", newVersionData );
                        String doc = downloadConnector.getChangesDocument();
                        storage.store( "ChangesDocument", doc );
                        updateUI = true;
                        updateAppNotification(newVersionData);
                    }
                }
            }
            catch( Throwable e )
            {
                // the browser update is not important
                LogManager.getConfigLogger().warn( e );
            }
            // Runs even if the website check failed, and uses engines rebuilt from the new data.
            updatePluginNotification();

            // Uses only the details fetched in this run.
            updateInstallSources( detailList );

            String newServerError = getServerError();
            // A refresh is needed whenever the error state flipped in either direction.
            if( lastServerError != null && newServerError == null || lastServerError == null && newServerError != null )
            {
                updateUI = true;
            }

            // Listeners refresh before their busy flag is released.
            for( PluginChangeListener listener : listeners )
            {
                if( updateUI )
                {
                    listener.refresh();
                }
                listener.setBusy( false );
            }
        }

        private void addIfChanged(@Nonnull List<ArtifactKey> selectedStoreKeys, @Nonnull ArtifactKey key) {

            // Compares the version strings of the key and the stored detail; any difference
            // selects the key.
            PluginDetail cached = storage.load(key.getStoragePluginDetailKey(), PluginDetail.class);
            if (cached == null || !Objects.equals(key.getVersion(), cached.getVersion()))
            {
                selectedStoreKeys.add(key);
            }
        }

        @SuppressFBWarnings(value = "UNSAFE_HASH_EQUALS", justification = "no client access")
        private void updateInstallSources( List<PluginDetail> detailList )
        {
            boolean clearCache = false;
            // remove plugins which are installed to the wrong location on the server
            List<ResourceFile> dirs = ServerPluginManager.getInstance().getPluginDirs();
            // Only with several plugin dirs; the first dir's path marks plugins that cannot be
            // removed from the client side.
            String clientDir = dirs.size() > 1 ? dirs.get(0).getAbsolutePath() : null;
            if (clientDir != null)
            {
                // Iterates a copy, because storeInstallSource changes the map.
                Set<Entry<String, InstallSource>> sourcesSet = new HashSet<>(getInstallSources().entrySet());
                for (Entry<String, InstallSource> entry : sourcesSet)
                {
                    String pluginId = entry.getKey();
                    InstallSource source = entry.getValue();
                    ServerPluginDescription description = findPluginDescription(pluginId);
                    if( description == null || source == InstallSource.Unknown )
                    {
                        // remove the install source, because the information are wrong
                        storeInstallSource( pluginId, null );
                        clearCache = true;
                        continue;
                    }
                    ResourceFile location = description.getLocation();
                    // Plugins located outside the first dir keep their source.
                    if( location == null || !location.getAbsolutePath().startsWith( clientDir ) )
                    {
                        continue;
                    }
                    // remove the install source, the plugin could not be uninstalled on the client side
                    storeInstallSource( pluginId, null );
                    clearCache = true;
                }
            }
            // For each fetched detail whose version equals the installed one, the install source
            // is derived again.
            for( PluginDetail detail : detailList )
            {
                String pluginId = detail.getId();
                InstallSource source = getInstallSource( pluginId );
                if( source == InstallSource.Unknown )
                {
                    continue;
                }
                ServerPluginDescription plugin = findPluginDescription( pluginId );
                if( plugin == null || plugin.getVersion().compareTo( detail.getVersionValue() ) != 0 )
                {
                    // not the same or a newer version was installed
                    continue;
                }
                // plugin is up to date
                String sha1 = detail.getSha1();
                MavenChannel channel = detail.getChannel();
                // A source that already matches the channel needs no hash.
                switch( source )
                {
                    case Release :
                        if( channel == MavenChannel.Release )
                        {
                            continue;
                        }
                        break;
                    case Beta :
                        if( channel == MavenChannel.Beta )
                        {
                            continue;
                        }
                        break;
                    default :
                        break;
                }
                ResourceFile location = plugin.getLocation();
                // Only file locations are hashed; a SHA-1 equal to the store's value marks the
                // plugin as coming from that channel.
                if( location instanceof FileResourceFile && sha1Hex( ((FileResourceFile)location).getFile() ).equals( sha1 ) )
                {
                    storeInstallSource( pluginId,
                                        channel == MavenChannel.Release
                                                                        ? InstallSource.Release
                                                                        : InstallSource.Beta );
                    clearCache = true;
                }
            }
            if( clearCache )
            {
                // The cache is cleared once at the end instead of once per change.
                PluginConfigManager.this.cache.clear();
            }
        }

        @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_SHA1", justification = "no security, only a checksum")
        private String sha1Hex(File file)
        {
            try
            {
                // Reads the whole file into memory before hashing.
                byte[] data = IOFunctions.readBytes(file);
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(data);
                byte[] digest = md.digest();
                return EncodingFunctions.toHexString(digest, digest.length);
            }
            catch (Exception e)
            {
                // Rethrows the failure; the return only satisfies the compiler.
                ErrorCode.throwAny(e);
                return null;
            }
        }

        private void updatePluginNotification() {
            // Uses the configured beta setting rather than a caller's choice.
            boolean betaEnabled = STORE_BETAVERSION.get();
            // No filters, so every merged plugin is checked.
            Collection<PluginMergedDetails> allPlugins = getPlugins(null, null, betaEnabled, null, null);
            Set<String> updateablePlugins = new HashSet<>();
            for (PluginMergedDetails plugin : allPlugins)
            {
                if (plugin.getAvailableState() == AvailableState.Updateable)
                {
                    updateablePlugins.add(plugin.getId());
                }
            }
            // No updates: the generator is removed and the stored set cleared.
            if (updateablePlugins.isEmpty() )
            {
                NotificationManager.getInstance().unregisterGenerator( pluginUpdateNotificationId );
                NotificationManager.getInstance().clearGeneratorState( pluginUpdateNotificationId );
                // a later update of the same plugins is reported again
                storage.store( "PluginsWithUpdate", null );
            }
            else
            {
                @SuppressWarnings("unchecked")
                Set<String> oldUpdatePlugins = storage.load("PluginsWithUpdate", HashSet.class, String.class);
                // Notifies again only when a plugin appears that was not in the last notified set:
                // with {a, b} stored, {a} keeps the old notification, while {a, c} registers one
                // with count 2.
                if (oldUpdatePlugins == null || !oldUpdatePlugins.containsAll(updateablePlugins))
                {
                    // The count is captured for the anonymous generator.
                    int count = updateablePlugins.size();
                    NotificationManager.getInstance().registerGenerator( new PermissionNotificationGenerator()
                    {

                        @Override
                        public String getPeriodKey()
                        {
                            // The count of updatable plugins serves as the period key.
                            return String.valueOf( count );
                        }

                        @Nonnull
                        @Override
                        public GUID getId()
                        {
                            return pluginUpdateNotificationId;
                        }

                        @Override
                        public String getGroupingKey()
                        {
                            return "notificationgroup.store";
                        }

                        @Nonnull
                        @Override
                        public Notification createNotification()
                        {
                            Notification notification = new Notification( MSG.getMsg( "notification.pluginupdate.title" ),
                                                                          MSG.getMsg( "notification.pluginupdate.msg", count ) );
                            notification.setTargetUrl( "store/installed" );
                            return notification;
                        }

                    } );
                    // Remembers the notified set for the next comparison.
                    storage.store("PluginsWithUpdate", updateablePlugins);
                }
            }
        }

        private void updateAppNotification(WebsiteDownloadResponseData info) {
            if (info == null)
            {
                return;
            }
            // The store version is compared against the running application version.
            Version appVersion = ApplicationDescription.get().getVersion();
            Version storeVersion = new Version(info.getVersion());
            if( storeVersion.isHigherThan( appVersion ) )
            {
                String storeVersionString = info.getVersion();
                Date storeDate = info.getLastUpdateDate();
                NotificationManager.getInstance().registerGenerator( new PermissionNotificationGenerator()
                {

                    @Override
                    public String getPeriodKey()
                    {
                        // The store version string serves as the period key.
                        return storeVersionString;
                    }

                    @Nonnull
                    @Override
                    public GUID getId()
                    {
                        return appUpdateNotificationId;
                    }

                    @Override
                    public String getGroupingKey()
                    {
                        return "notificationgroup.store";
                    }

                    @Nonnull
                    @Override
                    public Notification createNotification()
                    {
                        // Formatted with the JVM's default locale when the notification is
                        // created.
                        DateFormat format = DateFormat.getDateInstance( DateFormat.MEDIUM );
                        String date = format.format( storeDate );
                        Notification notification =
                            new Notification( MSG.getMsg( "notification.appupdate.title" ),
                                              MSG.getMsg( "notification.appupdate.msg", storeVersionString, date ) );
                        notification.setTargetUrl( "store/installed" );
                        return notification;
                    }

                } );
            }
            else
            {
                // The store version is not newer, so the application-update notification is
                // removed.
                NotificationManager.getInstance().unregisterGenerator( appUpdateNotificationId );
                NotificationManager.getInstance().clearGeneratorState( appUpdateNotificationId );
            }
        }
    }

    /**
     * The app key of the core application for {@link #getAppName(String)}.
     */
    public static final String PLUGIN_INETCORE_ID = "inetcore";
    /**
     * The app key of the reporting application for {@link #getAppName(String)}.
     */
    public static final String PLUGIN_REPORTING_ID = "reporting";
    /**
     * The app key of the help desk application for {@link #getAppName(String)}.
     */
    public static final String PLUGIN_HELPDESK_ID = "helpdesk";
    /**
     * The app key of the CoWork application for {@link #getAppName(String)}.
     */
    public static final String PLUGIN_COWORK_ID = "cowork";
    /**
     * The app key of the PDFC application for {@link #getAppName(String)}.
     */
    public static final String PLUGIN_PDFC_ID = "pdfc";
}
