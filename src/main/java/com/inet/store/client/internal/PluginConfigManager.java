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
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.utils.UserAgent;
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
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.PluginLoadFailCause;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.PersistenceResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.ServletResourceFile;
import com.inet.plugin.website.WebsiteDownloadConnector;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.process.ProcessStarter;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.shared.servlet.ServletUtils;
import com.inet.shared.utils.Version;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.plugin.help.HelpPluginSetup;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.InstallSource;
import com.inet.store.client.shared.PluginChangesResponseData;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.shared.PluginStoreFilter;
import com.inet.thread.ThreadUtils;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Central singleton class that provides all functionalities to interact with the plugin store.
 *
 */
@InternalApi
public class PluginConfigManager
{
    /**
     * Base of every store endpoint: openStoreConnection appends a path such as "/details" or
     * "/download" to it, and it also appears in connection warnings and the certificate banner.
     */
    private static final String STORE_API_URL = WellKnownWebsites.STORE_BASE_URL + "api/pluginstore/v1";

    /**
     * Message bundle for search-tag labels, error texts and notification texts. It is public, so
     * other classes resolve their keys through the same bundle.
     */
    public static final I18nMessages MSG = new I18nMessages(
                                                            "com.inet.store.client.internal.i18n.PluginLabels",
                                                            PluginConfigManager.class);

    /**
     * Identity read from a jar manifest by readManifest. When readManifest returns an instance, id
     * and version are both non-null and key is built from them with the Uploaded channel.
     * getPlugins can store a null instance in its upgrade map when the manifest is unreadable.
     */
    private static class PluginArchiveInfo
    {
        ArtifactKey key;

        String id;

        String version;
    }

    /**
     * Creates a search tag with a localized display name.
     */
    private static @Nonnull SearchTag createSearchTag( @Nonnull String tagName,
                                                       @Nonnull SearchTokenizer tokenizer,
                                                       int termMult )
    {
        // The display name is a supplier, so "searchtag." + tagName (for example "searchtag.name")
        // is resolved each time the label is shown, in whatever locale is active then, not once
        // when the engine is built.
        return new SearchTag(tagName, tokenizer, termMult, () -> MSG.getMsg("searchtag." + tagName));
    }

    /**
     * Volatile so that the unsynchronized first check in getInstance sees an instance fully
     * published by another thread.
     */
    private static volatile PluginConfigManager instance;

    /**
     * Double-checked lazy singleton. A PluginConfigManager registered with ServerPluginManager,
     * for example a subclass with its own isPublicStore, takes precedence over a plain instance.
     * The lookup runs outside the lock, so two threads may both look one up. Whichever thread
     * enters the block first sets the field, and the other returns that value and drops its own
     * lookup.
     */
    public static PluginConfigManager getInstance()
    {
        if( instance == null )
        {
            PluginConfigManager newInstance = ServerPluginManager.getInstance().getOptionalInstance(PluginConfigManager.class);
            synchronized( PluginConfigManager.class )
            {
                if( instance != null )
                {
                    return instance;
                }
                if( newInstance != null )
                {
                    instance = newInstance;
                }
                else
                {
                    instance = new PluginConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Field initializers and the instance block that sets deinstallable run before this body. The
     * filter is looked up only for a non-public store and stays null otherwise.
     * loadAvailablePlugins applies it to every list fetched from the store.
     */
    public PluginConfigManager()
    {
        if( !isPublicStore() )
        {
            storeFilter = ServerPluginManager.getInstance().getOptionalInstance(PluginStoreFilter.class);
        }
    }

    /**
     * Returns false here. If a subclass returns true, the store filter lookup, the extra search
     * tags (app, version, flags), the deinstallable flags and the scheduling in startUpdateTask
     * all change accordingly.
     */
    public boolean isPublicStore()
    {
        return false;
    }

    public Set<ArtifactKey> getAvailableMinorVersions() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Cache for query results.
     */
    private final StateStorage storage = new StateStorage();

    /**
     * In-memory cache for the search engines (one per language and beta flag), the per-plugin maps
     * of plugin.properties.d entries, and the install-source map. Every install, uninstall,
     * activation change and update run calls clear() on it, so derived views are rebuilt from
     * storage on their next use.
     */
    private final MemoryStoreMap<String, Object> cache = new MemoryStoreMap<>(300, true);

    /**
     * Serial numbers of the store's HTTPS chain in chain order, as decimal strings. Null until
     * verifyCertificate first fetches them, and replaced whenever a mismatch causes a refetch.
     */
    private List<String> expectedCertificates;

    /**
     * Static flag that records whether the wrong-certificate banner is currently registered.
     * Because of it the banner is registered and removed only when the match result changes.
     */
    private static final AtomicBoolean certificateWarningActive = new AtomicBoolean();

    /**
     * Compares position by position. For a server chain of three certificates the list must hold
     * exactly three strings, and the decimal serial number of certificate i must equal entry i. A
     * null list or a different length fails at once. The cast assumes X.509 certificates, which is
     * what HTTPS connections deliver.
     */
    private boolean matchesCertificates( @Nullable List<String> expectedCertificates, @Nonnull Certificate[] serverCertificates )
    {
        if( expectedCertificates == null || expectedCertificates.size() != serverCertificates.length )
        {
            return false;
        }
        for( int i = 0; i < serverCertificates.length; i++ )
        {
            X509Certificate certificate = (X509Certificate)serverCertificates[i];
            if( !certificate.getSerialNumber().toString().equals(expectedCertificates.get(i)) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by openStoreConnection once a response has been opened. It first uses the cached
     * serial list, fetching it through queryStore("/certificate") if it is null. On a mismatch it
     * refetches once, so that a chain changed on the store side is accepted before the call fails.
     * A failed fetch is rethrown by queryStore and leaves this method before the banner logic is
     * reached.
     */
    private void verifyCertificate( @Nonnull HttpURLConnection connection ) throws IOException
    {
        List<String> certificates = expectedCertificates;
        if( certificates == null )
        {
            expectedCertificates = certificates = queryStore("/certificate", null, List.class, String.class);
        }
        Certificate[] serverCertificates = ((HttpsURLConnection)connection).getServerCertificates();
        boolean error = !matchesCertificates(certificates, serverCertificates);
        if( error )
        {
            expectedCertificates = certificates = queryStore("/certificate", null, List.class, String.class);
            error = !matchesCertificates(certificates, serverCertificates);
        }
        // compareAndSet(!error, error) succeeds only on a transition. With error true and the flag
        // false it sets the flag and registers the banner, and a second failure then finds the
        // flag already true and does nothing. A later match flips the flag back and removes the
        // banner by its key.
        if( certificateWarningActive.compareAndSet(!error, error) )
        {
            GlobalBannerManager globalBannerManager = GlobalBannerManager.getInstance();
            if( error )
            {
                // Builds a readable chain label for the banner, joining names with " => " in
                // server order, for example "Alpha => Beta => Gamma" for a chain of three
                // certificates.
                StringBuilder certificateNames = new StringBuilder();
                for( Certificate cert : serverCertificates )
                {
                    if( certificateNames.length() > 0)
                    {
                        certificateNames.append(" => ");
                    }
                    String name = ((X509Certificate)cert).getSubjectX500Principal().getName();
                    // Reduces the subject DN to its leading value. "CN=Alpha,O=Beta" becomes
                    // "Alpha" after the prefix is stripped and the text is cut at the first comma.
                    // A DN that does not start with "CN=" is still cut at its first comma.
                    if( name.startsWith("CN=") )
                    {
                        name = name.substring(3);
                    }
                    int index = name.indexOf(',');
                    if( index > 0 )
                    {
                        name = name.substring(0, index);
                    }
                    certificateNames.append(name);
                    LogManager.getConfigLogger().error(cert);
                }
                globalBannerManager.registerGlobalBanner(new WrongCertificateBanner(STORE_API_URL, certificateNames.toString()));
            }
            else
            {
                globalBannerManager.unregisterGlobalBanner("store.wrong.certificate");
            }
        }
        // Thrown after the banner state is updated. queryStore catches it like any other failure,
        // records it as the server error and returns null, so the caller falls back to stored
        // data.
        if( error )
        {
            throw new SSLException("Man-in-the-middle detected");
        }
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Input come from plugin store")
    private InputStream openStoreConnection( String urlPath, Object data ) throws IOException
    {
        // The connection timeout is 5 s and the read timeout is 15 s. Every request advertises and
        // accepts UTF-8 JSON and identifies itself with the product user agent for "pluginstore".
        HttpURLConnection connection = (HttpURLConnection)new URL(STORE_API_URL + urlPath).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", UserAgent.getUserAgent("pluginstore"));
        // When a payload is given, it is written as the JSON request body. Writing output turns
        // the HttpURLConnection request into a POST, while calls without data stay GET.
        if( data != null )
        {
            connection.setDoOutput(true);
            Json jsonConverter = new Json();
            jsonConverter.toJson(data, connection.getOutputStream());
        }
        // getInputStream performs the request. Server certificates are only available once the
        // connection is established, so verification has to follow this line rather than precede
        // it.
        InputStream in = connection.getInputStream();
        // The "/certificate" path is excluded because verifyCertificate itself loads the expected
        // list through that path. Checking that request would recurse back into verifyCertificate.
        if( connection instanceof HttpsURLConnection && !urlPath.endsWith("/certificate") )
        {
            verifyCertificate(connection);
        }
        return new FastBufferedInputStream(in);
    }

    /**
     * Contact the store and read the response.
     *
     * @param <T> the result type
     * @param urlPath the path of the required method
     * @param data data send to the server
     * @param responseClass return type
     * @param responseTypes generic parameter for the result type
     * @return the return value from the plugin store or null if the query failed
     */
    private <T> @Nullable T queryStore( String urlPath, Object data, Class<T> responseClass, Type... responseTypes )
    {
        // Records the attempt time before connecting, so getLastStoreQueryTime advances even when
        // the call fails. On success the same timestamp is written as the last successful time, so
        // the success time never exceeds the attempt time.
        Long queryTime = System.currentTimeMillis();
        storage.write("lastStoreQueryTime", queryTime);
        try
        {
            InputStream in = openStoreConnection(urlPath, data);
            Json jsonConverter = new Json();
            T result = jsonConverter.fromJson(in, responseClass, responseTypes);
            // A successful call clears the stored error. runUpdate compares the error before and
            // after an update to decide whether listeners need a change notification.
            storage.remove("serverError");
            storage.write("lastSuccessStoreQueryTime", queryTime);
            return result;
        }
        catch( Throwable ex )
        {
            // Any failure, including parse errors and certificate mismatches, is stored as a
            // user-friendly text for getServerError and logged. For the certificate endpoint the
            // original exception is rethrown instead of returning null, so the request that
            // triggered the check fails with that exception.
            storage.write("serverError", StringFunctions.getUserFriendlyErrorMessage(ex));
            LogManager.getConfigLogger().warn(ex + " on connect to " + STORE_API_URL);
            if( "/certificate".equals(urlPath))
            {
                throw ErrorCode.throwAny(ex);
            }
            return null;
        }
    }

    /**
     * Returns the artifact list persisted by the last successful loadAvailablePlugins call, or an
     * empty list if none was ever stored. No network access happens here.
     */
    protected @Nonnull List<ArtifactKey> storeListAllPlugins()
    {
        List<ArtifactKey> cached = storage.read("storeAllPlugins", List.class, ArtifactKey.class);
        return cached == null ? Collections.emptyList() : cached;
    }

    /**
     * True only when at least one artifact is stored and every stored artifact is on the Beta
     * channel. An empty list gives false.
     */
    public boolean hasOnlyBetaPlugins()
    {
        List<ArtifactKey> plugins = storeListAllPlugins();
        if( plugins.isEmpty() )
        {
            return false;
        }

        for( ArtifactKey plugin : plugins )
        {
            if( plugin.getChannel() != MavenChannel.Beta )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The request path always ends in "/Beta" and carries the product id and version, for example
     * "/list/x/1.2/Beta" for product "x" at 1.2. Release and beta entries are separated locally by
     * getChannel. If the query fails, the last persisted list is returned, so a store outage
     * leaves the previous data in place.
     */
    private @Nonnull List<ArtifactKey> loadAvailablePlugins()
    {
        String urlPath = "/list/" + ApplicationDescription.get().getStoreProductId() + '/' + ApplicationDescription.get().getVersion() + "/Beta";
        List<ArtifactKey> queryResult = queryStore(urlPath, null, List.class, ArtifactKey.class);
        if( queryResult != null )
        {
            if( storeFilter != null )
            {
                // Removes artifacts rejected by the PluginStoreFilter before the list is
                // persisted. Filtered plugins therefore never reach storage, the search engine or
                // the update checks.
                Iterator<ArtifactKey> iter = queryResult.iterator();
                while( iter.hasNext() )
                {
                    ArtifactKey entry = iter.next();
                    if( !storeFilter.test(entry.getId()) )
                    {
                        iter.remove();
                    }
                }
            }
            storage.write("storeAllPlugins", queryResult);
            return queryResult;
        }
        else
        {
            return storeListAllPlugins();
        }
    }

    /**
     * Groups keys by id, then by "major.minor". Keys foo 1.2.3, foo 1.2.5 and foo 1.3.0 give {foo:
     * {"1.2": [1.2.3, 1.2.5], "1.3": [1.3.0]}}. Lists keep input order and are mutable. Callers
     * sort them in place and remove entries from the outer map.
     */
    protected static Map<String, Map<String, List<ArtifactKey>>>
            groupArtifactkeys( @Nonnull Collection<? extends ArtifactKey> artifactKeys )
    {
        Map<String, Map<String, List<ArtifactKey>>> result = new HashMap<>();
        for( ArtifactKey key : artifactKeys )
        {
            String artifactId = key.getId();
            Map<String, List<ArtifactKey>> versionMap = result.get(artifactId);
            if( versionMap == null )
            {
                versionMap = new HashMap<>();
                result.put(artifactId, versionMap);
            }
            Version version = key.getVersionValue();
            String shortVersion = version.getMajor() + "." + version.getMinor();
            List<ArtifactKey> list = versionMap.get(shortVersion);
            if( list == null )
            {
                list = new ArrayList<>();
                versionMap.put(shortVersion, list);
            }
            list.add(key);
        }
        return result;
    }

    /**
     * Reads only persisted details. Keys whose detail was never fetched are skipped silently, so
     * the result may be shorter than the input.
     */
    protected @Nonnull List<PluginDetail> storePluginDetails( @Nonnull Collection<ArtifactKey> artifactKeys )
    {
        List<PluginDetail> result = new ArrayList<>();
        for( ArtifactKey key : artifactKeys )
        {
            PluginDetail detail = storage.read(key.getStoragePluginDetailKey(), PluginDetail.class);
            if( detail != null )
            {
                result.add(detail);
            }
        }
        return result;
    }

    /**
     * Adds keys left over from an earlier refresh that did not finish (the "PluginRefreshKeys"
     * entry). The combined set is persisted before the query, and the entry is removed only at the
     * end of the background job. A refresh cut short by a crash or failure is therefore retried
     * with the next keys. An empty combined set sends no request.
     */
    private @Nonnull List<PluginDetail> refreshPluginDetails( @Nonnull Collection<ArtifactKey> artifactKeys )
    {
        Set<ArtifactKey> saved = storage.read("PluginRefreshKeys", HashSet.class, ArtifactKey.class);
        if( saved != null )
        {
            saved.addAll(artifactKeys);
            artifactKeys = saved;
        }

        if( artifactKeys.isEmpty() )
        {
            return Collections.emptyList();
        }
        storage.write("PluginRefreshKeys", artifactKeys);

        // Posts all keys to "/details". If this returns null the method returns an empty list, and
        // "PluginRefreshKeys" stays stored for the next attempt.
        List<PluginDetail> result = queryStore("/details", artifactKeys, List.class, PluginDetail.class);

        if( result != null )
        {
            // Each returned detail stores its teaser separately and is then written under its own
            // key, which storePluginDetails and createMergedDetails read back.
            result.parallelStream().forEach(detail ->
            {
                detail.saveTeaser(storage);
                storage.write(detail.getStoragePluginDetailKey(), detail);
            });
            // misc. data from plugin store
            ForkJoinPool.commonPool().execute(() ->
            {
                // prepare changes document and prevent NPE
                for( PluginDetail detail : result )
                {
                    try
                    {
                        // Asks "/changes" for a single artifact and stores each changelog and
                        // migration text under its version. It then stores the union of both
                        // version sets under "changes": changelogs for 1.2.0 and 1.2.1 plus a
                        // migration for 1.2.1 give {1.2.0, 1.2.1}.
                        InputStream changelogStream = openStoreConnection("/changes", new ArtifactKey(detail));
                        Json jsonConverter = new Json();
                        PluginChangesResponseData changelogResponse = jsonConverter.fromJson(changelogStream,
                                                                                             PluginChangesResponseData.class);
                        // A missing changelog or migration map in the response is treated as
                        // empty, so the version set is still written, possibly empty.
                        Map<String, String> changelogs = Objects.requireNonNullElse(changelogResponse.getChangelogs(),
                                                                                    Collections.emptyMap());
                        for( Entry<String, String> entry : changelogs.entrySet() )
                        {
                            storage.write(detail.getStorageChangelogKey(entry.getKey()), entry.getValue());
                        }

                        Map<String, String> migrations = Objects.requireNonNullElse(changelogResponse.getMigrations(),
                                                                                    Collections.emptyMap());
                        for( Entry<String, String> entry : migrations.entrySet() )
                        {
                            storage.write(detail.getStorageMigrationKey(entry.getKey()), entry.getValue());
                        }

                        Set<String> changelogVersions = Stream.concat(changelogs.keySet().stream(),
                                                                      migrations.keySet().stream())
                                                              .collect(Collectors.toSet());
                        storage.write(detail.getStorageChangelogKey("changes"), changelogVersions);
                    }
                    catch( IOException e )
                    {
                        LogManager.getConfigLogger().error("Changelogs and Migration info not found for plugin: '" + detail.getId() + "' with message: " + StringFunctions.getUserFriendlyErrorMessage(e));
                    }

                    // cache screenshots
                    int count = detail.getScreenshotCount();
                    // Screenshots are fetched one index at a time. A failed index is logged and
                    // left unchanged in storage, and the remaining indexes are still tried.
                    for( int i = 0; i < count; i++ )
                    {
                        try
                        {
                            InputStream screenshotStream = openStoreConnection("/screenshot", new ScreenshotKey(detail, i));
                            byte[] bytes = IOFunctions.readBytes(screenshotStream);
                            storage.write(detail.getStorageScreenshotKey(i), bytes);
                        }
                        catch( IOException e )
                        {
                            LogManager.getConfigLogger().error("Screenshot not found: " + detail.getId());
                        }
                    }

                    // Deletes screenshots left over from a version that had more of them. If five
                    // were stored before and count is now three, keys 3 and 4 are removed, and the
                    // loop stops at the first index with nothing stored.
                    for( String key = detail.getStorageScreenshotKey(count); storage.exists(key); key = detail.getStorageScreenshotKey(++count) )
                    {
                        storage.remove(key);
                    }
                }
                //clear the cache to let the new downloaded details be used
                if( !result.isEmpty() )
                {
                    // clearCache both empties the memory cache and notifies listeners, so search
                    // engines rebuilt afterwards pick up the new details and screenshots.
                    clearCache();
                }
                // Removed only after all per-plugin work has run. startUpdateTask checks this
                // entry and schedules an update within ten seconds while it is present.
                storage.remove("PluginRefreshKeys");
            });
            return result;
        }
        else
        {
            return Collections.emptyList();
        }
    }

    /**
     * Null after the last query succeeded. Otherwise it holds the message text stored by
     * queryStore on failure.
     */
    public @Nullable String getServerError()
    {
        return storage.read("serverError", String.class);
    }

    /**
     * @return time in milliseconds of the last plugin store query (or 0 if the store was not queried yet). It is
     *         written on every query attempt, also if the query fails.
     */
    public long getLastStoreQueryTime()
    {
        Long lastStoreQueryTime = storage.read("lastStoreQueryTime", Long.class);
        return lastStoreQueryTime == null ? 0 : lastStoreQueryTime;
    }

    /**
     * @return time in milliseconds of the last successful plugin store query (or 0 if no query succeeded yet).
     */
    public long getLastSuccessfulStoreQueryTime()
    {
        Long lastSuccessfulStoreQueryTime = storage.read("lastSuccessStoreQueryTime", Long.class);
        return lastSuccessfulStoreQueryTime == null ? 0 : lastSuccessfulStoreQueryTime;
    }

    /**
     * Returns the cached or a new {@link IndexSearchEngine} with all supported plugins in the current locale.
     *
     * @param beta if library of the beta store or the release should be included.
     * @return the engine
     */
    public @Nonnull IndexSearchEngine<PluginMergedDetails> getSearchEngine( boolean beta )
    {
        // One engine per language and beta flag. German with beta off gives the key
        // "engine:defalse", so each combination gets its own cached engine.
        String key = "engine:" + ClientLocale.getThreadLocale().getLanguage() + beta;
        IndexSearchEngine<PluginMergedDetails> search = (IndexSearchEngine<PluginMergedDetails>)cache.get(key);
        if( search == null )
        {
            // The merged list is built once and captured by the data source below. Later changes
            // show up only after the cache is cleared and the engine is rebuilt.
            List<PluginMergedDetails> plugins = getPlugins(beta);

            search = new IndexSearchEngine<>();
            try
            {
                search.addTag(createSearchTag("id", new NoTokenTokenizer(), 0));
                search.addTag(createSearchTag("name", TextSearchTokenizer.DEFAULT, 100000));
                search.addTag(createSearchTag("description", TextSearchTokenizer.DEFAULT, 5000));
                search.addTag(new SearchTag("category.primary", TextSearchTokenizer.DEFAULT, 0));
                search.addTag(new SearchTag("category", new CollectionSearchTokenizer(), 0));
                // Only a public store indexes app, version and flags. getPlugins and getPlugin add
                // conditions on these tags when an environment id or core version is passed.
                if( isPublicStore() )
                {
                    search.addTag(new SearchTag("app", new NoTokenTokenizer(), 0));
                    search.addTag(createSearchTag("version", new NoTokenTokenizer(), 0));
                    search.addTag(new SearchTag("flags", new CollectionSearchTokenizer(), 0));
                }

                // Index entries are produced on demand by wrapping each PluginMergedDetails in a
                // PluginDetailsMap, which exposes the tag values to the engine.
                search.setData(new AbstractSearchDataCache<PluginMergedDetails>()
                {
                    public Map<String, Object> createEntry( @Nonnull PluginMergedDetails pluginDetails )
                    {
                        return new PluginDetailsMap(pluginDetails);
                    }

                    @Override
                    public Iterator<PluginMergedDetails> iterator()
                    {
                        return plugins.iterator();
                    }

                    @Override
                    public Map getCacheEntry( @Nonnull Object entity )
                    {
                        return createEntry((PluginMergedDetails)entity);
                    }
                });
            }
            catch( IOException e )
            {
                // Tag registration declares IOException. It is rethrown unchecked here so that
                // getSearchEngine needs no throws clause.
                throw ErrorCode.throwAny(e);
            }
            cache.put(key, search);
        }
        return search;
    }

    /**
     * Get all primary plugins of a specific category.
     *
     * @param categoryId the id of the category
     * @return the list of plugins
     */
    public @Nonnull Collection<PluginMergedDetails> getPrimaryPlugins( @Nonnull String categoryId )
    {
        // Matches the category on the "category.primary" tag instead of "category", always
        // searches the beta set, and applies no environment or version filter.
        return getPlugins(null, categoryId, "category.primary", true, null, null);
    }

    /**
     * Get all plugins that match the given search criteria.
     *
     * @param search the search term or null or empty to find all plugins
     * @param categoryId the category id of the plugins or null to find all categories
     * @param beta if the beta store should be search
     * @param envId the application id to filter by, or null
     * @param inetcoreVersion the version the plugins must match, or null
     * @return the list of matching plugins
     */
    public @Nonnull Collection<PluginMergedDetails> getPlugins( @Nullable String search, @Nullable String categoryId, boolean beta, @Nullable String envId,
            String inetcoreVersion )
    {
        // Delegates with "category" as the key, so a plugin matches if the given id is any one of
        // its categories.
        return getPlugins(search, categoryId, "category", beta, envId, inetcoreVersion);
    }

    /**
     * {@link #getPlugins(String, String, boolean, String, String)}
     *
     * @param categoryKey the search key for the category. Can be either "category.primary" or "category"
     */
    public @Nonnull Collection<PluginMergedDetails> getPlugins( @Nullable String search,
                                                                @Nullable String categoryId,
                                                                @Nonnull String categoryKey,
                                                                boolean beta,
                                                                @Nullable String envId,
                                                                String inetcoreVersion )
    {
        // All criteria are ANDed into the command's search expression. A blank search text starts
        // from an empty command, and a non-blank text is parsed by TextSearchCommandBuilder
        // against this engine's tags.
        IndexSearchEngine<PluginMergedDetails> searchEngine = getSearchEngine(beta);
        SearchCommand searchCommand;
        if( StringFunctions.isEmpty(search) )
        {
            searchCommand = new SearchCommand();
        }
        else
        {
            searchCommand = new TextSearchCommandBuilder(searchEngine, search).build();
        }
        AndSearchExpression searches = searchCommand.getSearchExpression();
        if( !StringFunctions.isEmpty(categoryId) )
        {
            searches.add(new SearchCondition(categoryKey, SearchTermOperator.Equals, categoryId));
        }
        // A plugin matches if its app is the core id, the CoWork id or envId itself, or if its
        // flags contain envId. For envId "helpdesk" the condition is app IN {inetcore, cowork,
        // helpdesk} OR flags = "helpdesk".
        if( !StringFunctions.isEmpty(envId) )
        {

            Set<String> sharedIds = new HashSet<>();
            sharedIds.add(PLUGIN_INETCORE_ID);
            sharedIds.add(PLUGIN_COWORK_ID);
            sharedIds.add(envId);

            OrSearchExpression orSearch = new OrSearchExpression();
            orSearch.add(new SearchCondition("app", SearchTermOperator.IN, sharedIds));
            orSearch.add(new SearchCondition("flags", SearchTermOperator.Equals, envId));
            searches.add(orSearch);
        }

        // Matches the exact version or anything under it at a dot boundary. "24.4" matches "24.4"
        // and "24.4.1", but not "24.40".
        if( !StringFunctions.isEmpty(inetcoreVersion) )
        {
            OrSearchExpression searchInetcoreVersion = new OrSearchExpression();
            searchInetcoreVersion.add(new SearchCondition("version", SearchTermOperator.Equals, inetcoreVersion));
            searchInetcoreVersion.add(new SearchCondition("version", SearchTermOperator.StartsWith, inetcoreVersion + "."));
            searches.add(searchInetcoreVersion);
        }

        if( searches.isEmpty() )
        {
            // if no search criteria was given, find all artifacts
            searches.add(new SearchCondition("name", SearchTermOperator.StartsWith, ""));
        }
        return searchEngine.simpleSearch(searchCommand);
    }

    /**
     * @return the set of all plugin ids installed (including disabled ones). The result will not contain the ids of
     *         plugins that will be uninstalled after the next server restart.
     */
    protected @Nonnull Set<String> getInstalledPluginsIDs()
    {
        // Union of the ids the plugin manager knows and the ids with a pending description, so a
        // plugin installed or updated in this session is listed before it is loaded.
        Set<String> existingPluginIDs = new HashSet<>(Arrays.asList(ServerPluginManager.getInstance().getAvailablePlugins()));
        existingPluginIDs.addAll(pendingDescriptions.keySet());
        return existingPluginIDs;
    }

    /**
     * Get the list of installed and available plugins.
     *
     * @param beta load plugins from the beta store if set to {@code true}
     * @return the available and installed plugins.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    protected @Nonnull List<PluginMergedDetails> getPlugins( boolean beta )
    {
        // Builds the merged view in two passes. The first pass covers installed plugins: it
        // computes activation, load errors and an available update from the store groups and
        // consumes those groups. The second pass takes the groups left over, which are plugins not
        // installed, picks the newest version allowed by the channel, and merges it with any
        // stored store details.
        Locale locale = ClientLocale.getThreadLocale();
        List<ArtifactKey> remoteKeys = storeListAllPlugins();
        // Entries are removed from this map as installed plugins consume them. What remains after
        // the first loop are plugins that are not installed.
        Map<String, Map<String, List<ArtifactKey>>> nextVersionRemoteKeys = groupArtifactkeys(remoteKeys);

        List<PluginMergedDetails> result = new ArrayList<>();
        // Non-null only when the core jar can be updated in place. Core updates are offered only
        // in that case, in both passes below.
        File coreFile = getCoreDirectory(false);
        boolean recoveryMode = ConfigurationManager.isRecoveryMode();
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();

        for( String installedPluginId : getInstalledPluginsIDs() )
        {
            // Plugins uninstalled in this session stay in the plugin manager until restart. Their
            // pending Uninstalled state hides them here.
            if( pluginStates.get(installedPluginId) == InstallState.Uninstalled )
            {
                // pending uninstalled -> skip this
                continue;
            }
            AvailableState state = isPluginActivated(installedPluginId, recoveryMode) ? AvailableState.Activated
                                                                                      : AvailableState.Deactivated;
            String loadFailReason;
            boolean loaded;
            // In recovery mode no load information is used. loaded simply mirrors the activation
            // computed from configuration.
            if( recoveryMode )
            {
                loadFailReason = null;
                loaded = state == AvailableState.Activated;
            }
            else
            {
                loaded = serverPluginManager.isPluginLoaded(installedPluginId);

                // Maps the load error to a message. A Throwable becomes "err.fatal" with its
                // friendly text, DISABLED gives no message, DEPENDENCY and VERSION give fixed
                // messages, any other object gives its toString, and null gives no message.
                Object pluginLoadError = serverPluginManager.getPluginLoadError(installedPluginId);
                if( pluginLoadError instanceof Throwable )
                {
                    loadFailReason = PluginConfigManager.MSG.getMsg("err.fatal",
                                                                    StringFunctions.getUserFriendlyErrorMessage((Throwable)pluginLoadError));
                }
                else if( pluginLoadError == PluginLoadFailCause.DISABLED )
                {
                    loadFailReason = null;
                }
                else if( pluginLoadError == PluginLoadFailCause.DEPENDENCY )
                {
                    loadFailReason = PluginConfigManager.MSG.getMsg("plugin.error.dependency");
                }
                else if( pluginLoadError == PluginLoadFailCause.VERSION )
                {
                    loadFailReason = PluginConfigManager.MSG.getMsg("plugin.error.version");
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

            // findPluginDescription prefers the pending description, so a plugin updated in this
            // session shows its new version here.
            ServerPluginDescription details = findPluginDescription(installedPluginId);
            if( details == null )
            {
                // plugin is already uninstalled
                continue;
            }

            Version currentVersion = details.getVersion();
            ArtifactKey version = null;
            String updateableBetaVersion = null;
            // remove both fetches this plugin's version groups and takes them out of the second
            // pass, so an installed plugin is never also listed as installable.
            var updates = nextVersionRemoteKeys.remove(installedPluginId);

            if( updates != null )
            {
                // Only the "major.minor" group of the installed version is examined for updates of an
                // installed plugin; if the store offers none, the first group the map yields.
                List<ArtifactKey> versions = updates.getOrDefault( currentVersion.getMajor() + "." + currentVersion.getMinor(), updates.values().iterator().next() );
                // sort all possible versions
                versions.sort( ( k1, k2 ) -> k2.getVersionValue().compareTo(k1.getVersionValue()));
                // detect version updates only if the installed version is not the highest version of the version set (1.2.* vs 1.3)
                for( var it = versions.iterator(); it.hasNext(); )
                {
                    // Walks the group from highest to lowest. Installed 1.2.3 with [1.2.7 Beta,
                    // 1.2.5 Release, 1.2.3 Release] and beta off records "1.2.7" as the beta
                    // version, takes 1.2.5 as the update and stops. With beta on, 1.2.7 is taken
                    // directly. If the installed version is the highest, the loop stops before
                    // recording anything.
                    var artifactKey = it.next();
                    if( currentVersion.isHigherOrEquals(artifactKey.getVersionValue()) )
                    {
                        break;
                    }
                    if( beta || artifactKey.getChannel() == MavenChannel.Release )
                    {
                        version = artifactKey;
                        break; // Update available
                    }

                    if( updateableBetaVersion == null )
                    {
                        updateableBetaVersion = artifactKey.getVersion();
                    }

                    // version is only a beta version
                }

                // A found update marks the plugin Updateable unless it is deactivated. For the
                // core plugin this happens only when coreFile is non-null, that is when its jar
                // can actually be replaced.
                if( version != null || beta && updateableBetaVersion != null )
                {
                    if( state != AvailableState.Deactivated )
                    {
                        if( PluginConfigManager.PLUGIN_INETCORE_ID.equals(installedPluginId) )
                        {
                            if( coreFile != null )
                            {
                                state = AvailableState.Updateable;
                            }
                        }
                        else
                        {
                            state = AvailableState.Updateable;
                        }
                    }
                }
            }

            PluginMergedDetails pluginMergedDetails = createMergedDetails(details, locale, state, loadFailReason, loaded, version, updateableBetaVersion);
            result.add(pluginMergedDetails);
        }

        // Second pass over plugins that are not installed. In each major.minor group, sorted
        // descending, the first key the channel allows is kept. Beta keys passed over on the way
        // are recorded under id plus group. For foo with [1.2.7B, 1.2.6B, 1.2.5R] and beta off,
        // "foo1.2" ends up as "1.2.6" and 1.2.5 is kept.
        List<ArtifactKey> importantRemoteKeys = new ArrayList<>();
        // find plugins that are included in the installed version but not installed
        // versions from all major.minor versions
        Map<String, String> latestVersions = new HashMap<>();
        Map<String, PluginArchiveInfo> upgradeCoreFiles = new HashMap<>();
        for( Map<String, List<ArtifactKey>> updates : nextVersionRemoteKeys.values() )
        {
            for( Entry<String, List<ArtifactKey>> versions : updates.entrySet() )
            {
                List<ArtifactKey> versionKeys = versions.getValue();
                versionKeys.sort( ( k1, k2 ) -> k2.getVersionValue().compareTo(k1.getVersionValue()));
                for( ArtifactKey artifactKey : versionKeys )
                {
                    if( beta || artifactKey.getChannel() != MavenChannel.Beta )
                    {
                        // A JAR-classified key is a core jar. It is offered only when a jar with
                        // the same id already exists in the writable core directory. Otherwise
                        // continue moves on to the next lower version in the group, which ends up
                        // skipping every version of that jar.
                        if( ArtifactKey.JAR.equals(artifactKey.getClassifier()) )
                        {
                            File oldPluginFile = coreFile == null ? null : new File(coreFile, artifactKey.getId() + ".jar");
                            if( oldPluginFile != null && oldPluginFile.exists() )
                            {
                                if( !upgradeCoreFiles.containsKey(artifactKey.getId()) )
                                {
                                    // Reads the version of a pending update if one was already
                                    // placed in "pending-update", otherwise the version of the
                                    // current jar. A read failure stores null, and the plugin is
                                    // then still shown as updateable, with the store's version.
                                    PluginArchiveInfo manifest = null;
                                    try
                                    {
                                        File dir = new File(coreFile, "pending-update");
                                        File pluginFile = new File(dir, artifactKey.getId() + ".jar");
                                        manifest = readManifest(pluginFile.exists() ? pluginFile : oldPluginFile);
                                    }
                                    catch( IOException e )
                                    {
                                        // not and error
                                    }
                                    upgradeCoreFiles.put(artifactKey.getId(), manifest);
                                }
                            }
                            else
                            {
                                // no core jar to update
                                continue;
                            }
                        }
                        importantRemoteKeys.add(artifactKey);
                        break;
                    }
                    else
                    {
                        latestVersions.put(artifactKey.getId() + versions.getKey(), artifactKey.getVersion());
                    }
                }
            }
        }
        // Only details already persisted are merged. Plugins whose details have not been fetched
        // yet are left out of the result until an update run stores them.
        List<PluginDetail> importantDetails = storePluginDetails(importantRemoteKeys);
        for( PluginDetail remoteDetails : importantDetails )
        {
            String artifactId = remoteDetails.getApp();
            String moduleId = remoteDetails.getId();
            String remoteVersion = remoteDetails.getVersion();
            String latestVersion = remoteVersion;
            Version remoteVersionValue = remoteDetails.getVersionValue();
            String name = remoteDetails.getDisplayName(locale);
            String description = remoteDetails.getDescription(locale);
            List<String> categories = remoteDetails.getCategories();

            boolean updateable = false;

            boolean uninstallable = true;
            boolean deinstallable = this.deinstallable;
            AvailableState state;
            // Only plugins installed in this session carry an Installed state here. They show
            // their activation, and all others are offered as Installable.
            if( pluginStates.get(moduleId) == InstallState.Installed )
            {
                state = isPluginActivated(moduleId, recoveryMode) ? AvailableState.Activated : AvailableState.Deactivated;
            }
            else
            {
                state = AvailableState.Installable;
            }
            // Core jars are shown as Updateable and cannot be uninstalled or deinstalled. If the
            // pending or current jar's manifest version is at least the store version, the state
            // becomes Activated and no version is offered. A jar at 24.4.3 against a store version
            // of 24.4.2 is shown as Activated.
            if( upgradeCoreFiles.containsKey(moduleId) )
            {
                state = AvailableState.Updateable;
                updateable = true;
                deinstallable = false;
                uninstallable = false;
                PluginArchiveInfo coreFileVersion = upgradeCoreFiles.get(moduleId);
                if( coreFileVersion != null )
                {
                    remoteVersion = coreFileVersion.version;
                    if( coreFileVersion != null && new Version(remoteVersion).isHigherOrEquals(remoteVersionValue) )
                    {
                        state = AvailableState.Activated;
                        remoteVersion = null;
                    }
                }
            }

            // The version argument is the store version, the manifest version, or null for a core
            // jar that is already current. The load-error slot is null, and the store's own
            // version is passed as the latest version. The beta version comes from latestVersions
            // for the same major.minor group.
            PluginMergedDetails md = new PluginMergedDetails(artifactId, moduleId, remoteVersion, state, null, updateable, name, description, categories,
                                                             remoteDetails.getIcon(), remoteDetails.getTeaser(storage), remoteDetails.getScreenshotCount(),
                                                             remoteDetails.getScreenshots(storage),
                                                             remoteDetails.getChanges(storage), remoteDetails.getGeneralLogs(storage, locale),
                                                             remoteDetails.getChangelogs(storage, locale),
                                                             remoteDetails.getMigrations(storage, locale), remoteDetails.getDependencies(),
                                                             remoteDetails.getOptionalDependencies(), remoteDetails.getArtifactSize(), latestVersion,
                                                             latestVersions.get(moduleId + remoteVersionValue.getMajor() + "." + remoteVersionValue.getMinor()),
                                                             false, remoteDetails.getChannel(),
                                                             InstallSource.Unknown, uninstallable, deinstallable,
                                                             remoteDetails.getFlags());
            result.add(md);
        }
        return result;
    }

    /**
     * Merges one installed plugin. When an update is available and its details are persisted, the
     * display data (texts, icon, teaser, screenshots, change logs, size, dependencies) come from
     * that remote detail, so the user sees the newer version's information. Otherwise they come
     * from the local description and its archive. The version shown is always the local one, and
     * artifactId is always null.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "No user input for URl is used.")
    private PluginMergedDetails createMergedDetails( @Nonnull ServerPluginDescription details,
                                                     @Nonnull Locale locale,
                                                     AvailableState state,
                                                     String loadFailReason,
                                                     boolean loaded,
                                                     ArtifactKey updateAvailable,
                                                     String betaVersion )
    {
        String latestVersion = updateAvailable == null ? null : updateAvailable.getVersion();
        MavenChannel distribution = updateAvailable == null ? null : updateAvailable.getChannel();
        PluginDetail remoteDetails = updateAvailable == null
                                                              ? null
                                                              : storage.read(updateAvailable.getStoragePluginDetailKey(),
                                                                             PluginDetail.class);

        final String artifactId;
        final String moduleId;
        String version = details.getVersionString();
        Supplier<byte[]> teaser;
        String name;
        String descripiton;
        List<String> categories;
        byte[] icon;
        int screenshotCount;
        IntFunction<byte[]> screenshot;
        Collection<String> changes;
        Function<String, String> generalLog;
        Function<String, String> changelogs;
        Function<String, String> migrations;
        long artifactSize;
        Collection<String> dependencies;
        Collection<String> optionalDependencies;

        artifactId = null;
        moduleId = details.getId();
        ResourceFile origin = details.getLocation();

        if( remoteDetails == null )
        {
            //  standard information
            name = details.getDisplayName("id", locale);
            descripiton = details.getDescription(locale);
            // The group string is split on ";", so "a;b" gives the categories [a, b].
            categories = Arrays.asList(details.getGroup().split(";"));

            // binary data
            Map<String, byte[]> pluginProperties = loadPluginProperties(details);

            // Prefers an "icon.svg" inside the archive's plugin.properties.d folder and falls back
            // to reading the description's icon URL.
            final byte[] iconSource = pluginProperties.get("icon.svg");
            if( iconSource != null )
            {
                icon = iconSource;
            }
            else
            {
                icon = readUrlBytes(details.getIcon());
            }

            // screenshot
            final byte[] teaserData = pluginProperties.get("teaser.png");
            // The teaser supplier stays null when the archive has no "teaser.png", which tells
            // callers that no teaser exists.
            teaser = teaserData == null ? null : () -> teaserData;

            List<String> screenshotList = new ArrayList<>();
            Set<String> changesList = new HashSet<>();
            for( var entry : pluginProperties.entrySet() )
            {
                String key = entry.getKey();
                // Collects screenshot entries, and a version for each changelog or migration file
                // whose text has content for the current language. "changelog/changelog.1.2.3.txt"
                // contributes "1.2.3": the prefix is cut off and the last four characters, ".txt",
                // are dropped.
                if( key.startsWith("screenshot_") )
                {
                    screenshotList.add(key);
                }
                else if( key.startsWith("migration/migration.") && key.endsWith(".txt") )
                {
                    String localizedLog = ReleaseNotesUtils.createLocalizedChanges(PluginConfigManager.toUtf8String(entry.getValue()),
                                                                                   "migration", locale.getLanguage());
                    if( !StringFunctions.isEmpty(localizedLog) )
                    {
                        changesList.add(key.substring("migration/migration.".length(), key.length() - 4));
                    }
                }
                else if( key.startsWith("changelog/changelog.") && key.endsWith(".txt") )
                {
                    String localizedLog = ReleaseNotesUtils.createLocalizedChanges(PluginConfigManager.toUtf8String(entry.getValue()),
                                                                                   "changes", locale.getLanguage());
                    if( !StringFunctions.isEmpty(localizedLog) )
                    {
                        changesList.add(key.substring("changelog/changelog.".length(), key.length() - 4));
                    }
                }

            }

            // Screenshot indexes follow the key order of the property map, which
            // loadPluginProperties fills as a sorted TreeMap. "screenshot_10" therefore comes
            // before "screenshot_2". Each lookup re-reads the map, normally from the memory cache.
            screenshotCount = screenshotList.size();
            screenshot = index -> loadPluginProperties(details).get(screenshotList.get(index));
            // The same changelog file is read for both the "changes" section and, in generalLog,
            // the "general" section. Migration files feed the migrations function.
            changelogs = changeVersion -> ReleaseNotesUtils.createLocalizedChanges(PluginConfigManager.toUtf8String(loadPluginProperties(details).get("changelog/changelog."
                                                                                                                                                      + changeVersion + ".txt")),
                                                                                   "changes", locale.getLanguage());
            migrations = changeVersion -> ReleaseNotesUtils.createLocalizedChanges(PluginConfigManager.toUtf8String(loadPluginProperties(details).get("migration/migration."
                                                                                                                                                      + changeVersion + ".txt")),
                                                                                   "migration", locale.getLanguage());
            generalLog = changeVersion -> ReleaseNotesUtils.createLocalizedChanges(PluginConfigManager.toUtf8String(loadPluginProperties(details).get("changelog/changelog."
                                                                                                                                                      + changeVersion + ".txt")),
                                                                                   "general", locale.getLanguage());
            changes = changesList;

            // meta info
            if( origin == null )
            {
                // Without a resource location the size is taken from the code source of the plugin
                // class. Opening the connection reports the content length, which is -1 when
                // unknown, and the stream is closed right away. Any failure also gives -1.
                try
                {
                    Class<?> pluginClazz = details.getServerPlugin().getClass();
                    // only deployed as jar and not sub maven modules
                    URL source = pluginClazz.getProtectionDomain().getCodeSource().getLocation();
                    URLConnection connection = source.openConnection();
                    artifactSize = connection.getContentLength();
                    connection.getInputStream().close();
                }
                catch( Throwable e )
                {
                    artifactSize = -1L;
                }
            }
            else
            {
                // With a known location the size is the archive's length.
                artifactSize = origin.length();
            }

            dependencies = details.getDependencyIds();
            optionalDependencies = details.getOptionalDependencyIds();
        }
        else
        {
            // use the data from the last query result
            name = remoteDetails.getDisplayName(locale);
            descripiton = remoteDetails.getDescription(locale);
            categories = remoteDetails.getCategories();
            icon = remoteDetails.getIcon();

            teaser = remoteDetails.getTeaser(storage);

            screenshotCount = remoteDetails.getScreenshotCount();
            screenshot = remoteDetails.getScreenshots(storage);

            changes = remoteDetails.getChanges(storage);
            changelogs = remoteDetails.getChangelogs(storage, locale);
            migrations = remoteDetails.getMigrations(storage, locale);
            generalLog = remoteDetails.getGeneralLogs(storage, locale);

            // meta info
            artifactSize = remoteDetails.getArtifactSize();

            dependencies = remoteDetails.getDependencies();
            optionalDependencies = remoteDetails.getOptionalDependencies();
        }
        // True only with several plugin directories when every one of them holds "<id>.zip".
        boolean installPossible = existsInAllPluginDirs(details);
        InstallSource installSource = getInstallSource(moduleId);
        boolean uninstallable = canBeUninstalled(details);
        // Deinstallable needs a non-public store and an archive that lives in a file or
        // persistence directory.
        boolean deinstallable = !isPublicStore()
                                        && (origin instanceof FileResourceFile || origin instanceof PersistenceResourceFile);
        // A plugin that cannot be uninstalled may still be deinstallable, but only with more than
        // one plugin directory and when its archive lies in the last, default directory. With dirs
        // [A, B] and origin B/foo.zip the flag stays true.
        if( deinstallable && !uninstallable )
        {
            List<ResourceFile> pluginDirs = ServerPluginManager.getInstance().getPluginDirs();
            if( pluginDirs.size() != 1 && origin != null )
            {
                ResourceFile defaultPluginDir = pluginDirs.get(pluginDirs.size() - 1);
                deinstallable = origin.getPath().startsWith(defaultPluginDir.getPath());
            }
            else
            {
                deinstallable = false;
            }
        }
        return new PluginMergedDetails(artifactId, moduleId, version, state, loadFailReason, loaded, name, descripiton,
                                       categories, icon, teaser, screenshotCount, screenshot, changes, generalLog, changelogs, migrations,
                                       dependencies, optionalDependencies, artifactSize, latestVersion, betaVersion,
                                       installPossible, distribution, installSource, uninstallable, deinstallable,
                                       details.getFlags());
    }

    /**
     * Refuses plugins flagged "core" or "hidden" and the core plugin itself. It also refuses any
     * plugin on which such a plugin directly depends. Transitive dependencies are not followed,
     * and unknown ids are skipped.
     */
    private boolean canBeUninstalled( ServerPluginDescription details )
    {
        // No core plugins
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        String coreId = pluginManager.getCorePluginId();
        String id = details.getId();
        if( details.getFlags().contains("core")
            || details.getFlags().contains("hidden")
            || id.equals(coreId) )
        {
            return false;
        }

        // detect no hidden or core plugin that depends on this plugin
        String[] availablePlugins = pluginManager.getAvailablePlugins();
        for( String pluginId : availablePlugins )
        {
            ServerPluginDescription pdc = findPluginDescription(pluginId);
            if( pdc != null )
            {
                if( pdc.getDependencyIds().contains(id) )
                {
                    if( pdc.getFlags().contains("core")
                        || pdc.getFlags().contains("hidden")
                        || pluginId.equals(coreId) )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A single plugin directory always gives false. With several, the "<id>.zip" archive must
     * exist in each of them.
     */
    private static boolean existsInAllPluginDirs( @Nonnull ServerPluginDescription md )
    {
        List<ResourceFile> pluginDirs = ServerPluginManager.getInstance().getPluginDirs();
        if( pluginDirs.size() == 1 )
        {
            // no multiple dirs -> no all dirs
            return false;
        }
        String fileName = md.getId() + ".zip";
        for( ResourceFile pluginDir : pluginDirs )
        {
            if( !pluginDir.createChild(fileName).exists() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @see #getPlugins(String, String, boolean, String, String)
     */
    public @Nullable PluginMergedDetails getPlugin( String moduleId, boolean beta, String inetcoreVersion )
    {
        // Exact id match, optionally narrowed by the same exact-or-dotted-prefix version rule used
        // in getPlugins. With several hits, the first one the result set yields is returned. No
        // hit gives null.
        IndexSearchEngine<PluginMergedDetails> searchEngine = getSearchEngine(beta);

        SearchCommand searchCommand = new SearchCommand("id", SearchTermOperator.Equals, moduleId);

        if( !StringFunctions.isEmpty(inetcoreVersion) )
        {
            OrSearchExpression orSearch = new OrSearchExpression();
            orSearch.add(new SearchCondition("version", SearchTermOperator.Equals, inetcoreVersion));
            orSearch.add(new SearchCondition("version", SearchTermOperator.StartsWith, inetcoreVersion + "."));
            searchCommand.getSearchExpression().add(orSearch);
        }

        Set<PluginMergedDetails> result = searchEngine.simpleSearch(searchCommand);
        return result.isEmpty() ? null : result.iterator().next();
    }

    /**
     * @return the list of all available categories
     */
    public List<LocalizedKey> getCategories( boolean beta, String envId, String inetcoreVersion )
    {
        // Reads category names only from storage and bundles. Only runUpdate calls loadCategories
        // with refresh set, which contacts the store.
        return loadCategories(beta, envId, inetcoreVersion, false);
    }

    /**
     * Lists each category once, in first-seen order. The display name comes from the "group.<id>"
     * bundle key if present. Otherwise a single-category plugin's own group name is used.
     * Otherwise the store's localized map is used, fetched only when refresh is set and read from
     * storage otherwise. The raw id is the last fallback.
     */
    private List<LocalizedKey> loadCategories( boolean beta, String envId, String inetcoreVersion, boolean refresh )
    {
        List<LocalizedKey> result = new ArrayList<>();
        Set<String> categories = new HashSet<>();
        for( PluginMergedDetails plugin : getPlugins(null, null, beta, envId, inetcoreVersion) )
        {
            for( String id : plugin.getCategories() )
            {
                if( categories.add(id) )
                {
                    String displayName;
                    try
                    {
                        displayName = ServerPluginDescription.PLUGIN_CATEGORIES_MSG.getBundle(ClientLocale.getThreadLocale())
                                                                                   .getString("group." + id);
                    }
                    catch( MissingResourceException e )
                    {
                        ServerPluginDescription details = findPluginDescription(plugin.getId());
                        if( details != null && plugin.getCategories().size() == 1 )
                        {
                            displayName = details.getDisplayName("group", ClientLocale.getThreadLocale());
                        }
                        else
                        {
                            Map<String, String> categoryMap;
                            if( refresh )
                            {
                                // Posts the set of category ids collected so far. Only a non-null
                                // answer is persisted, so a failed query keeps the previously
                                // stored names out of this result but still in storage.
                                categoryMap = queryStore("/category/" + id, categories, Map.class, String.class, String.class);
                                if( categoryMap != null )
                                {
                                    storage.write("category-" + id, categoryMap);
                                }
                            }
                            else
                            {
                                categoryMap = storage.read("category-" + id, Map.class, String.class, String.class);
                            }
                            if( categoryMap != null )
                            {
                                displayName = PluginDetail.getLocalizedData(ClientLocale.getThreadLocale(), categoryMap, id);
                            }
                            else
                            {
                                displayName = id;
                            }
                        }
                    }
                    result.add(new LocalizedKey(id, displayName));
                }
            }
        }
        return result;
    }

    /**
     * Install and update a plugin from the store
     *
     * @param pluginId the unique id of the plugin to download
     * @param beta set to true to include beta channel plugins otherwise the latest version will be downloaded
     * @param inetcoreVersion the version of inetcore to search the plugin for
     * @throws IOException if the plugin could not be downloaded
     */
    public void downloadPlugin( String pluginId, boolean beta, String inetcoreVersion ) throws IOException
    {
        // Resolves the plugin through the search engine and uses its updated version and channel.
        // For an installed plugin these are set only when getPlugins found a newer version, so
        // null for either means there is nothing to fetch and the method returns quietly.
        PluginMergedDetails plugin = getPlugin(pluginId, beta, inetcoreVersion);
        if( plugin == null )
        {
            LogManager.getConfigLogger().error("Download plugin " + pluginId + " with version " + inetcoreVersion + " not found");
            throw new IOException("Plugin ID '" + pluginId + "' is not available.");
        }

        String updateVersion = plugin.getUpdatedVersion();
        MavenChannel distribution = plugin.getUpdatedChannel();
        LogManager.getConfigLogger()
                  .info("Download plugin " + pluginId + " with version " + inetcoreVersion + " find version " + updateVersion + " on channel "
                        + distribution);

        if( updateVersion == null || distribution == null )
        {
            LogManager.getConfigLogger()
                      .info("No download available for: " + pluginId + " - This plugin may have been installed in parallel.");
            return;
        }

        // Builds the download key without a classifier from id, version and channel.
        ArtifactKey key = ArtifactKey.from(pluginId, null, updateVersion, distribution);

        try
        {
            installFromStore(key);
        }
        catch( UnknownHostException e )
        {
            LogManager.getConfigLogger().debug(e);
            throw new LocalizedIOException(() -> MSG.getMsg("err.downloadUnknownHost", plugin.getName(), e.getMessage()), e);
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().debug(e);
            throw new LocalizedIOException(() -> {
                String errorMessage = StringFunctions.getUserFriendlyErrorMessage(e);
                return MSG.getMsg("err.download", plugin.getName(), errorMessage);
            }, e);
        }
    }

    /**
     * Requires the configuration permission, posts the key to "/download" and installs the
     * streamed archive. A Release key records the Release source, and any other channel records
     * Beta. The response stream is closed when installation ends.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    void installFromStore( @Nonnull ArtifactKey key ) throws IOException
    {
        checkConfigPermission();

        try(InputStream in = openStoreConnection("/download", new ArtifactKey(key)))
        {
            InstallSource source = MavenChannel.Release == key.getChannel() ? InstallSource.Release : InstallSource.Beta;
            installStream(in, source, SystemEventLog.PluginInstalled);
        }
    }

    /**
     * Use this method to uninstall an plugin from the server. If only update flag is set than the plugin will only
     * removed if an update is available.
     *
     * @param pluginId the id of the plugin
     * @param onlyUpdate delete only files if a copy is available
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    public void uninstallPlugin( @Nonnull String pluginId, boolean onlyUpdate )
    {
        // With onlyUpdate the archive in the last, default directory is removed. If the first
        // directory still holds a copy, that copy is registered as the pending description and the
        // method returns without marking the plugin uninstalled. Otherwise, and without
        // onlyUpdate, the archive is deleted from every directory and from the plugin's own
        // location, the plugin is marked Uninstalled, and its install source is reset.
        checkConfigPermission();
        List<ResourceFile> pluginDirs = ServerPluginManager.getInstance().getPluginDirs();

        if( onlyUpdate )
        {
            deleteArchive(pluginId, pluginDirs.get(pluginDirs.size() - 1));
            ResourceFile newUpdate = pluginDirs.get(0).createChild(pluginId + ".zip");
            if( newUpdate.exists() )
            {
                ServerPluginDescription description = ServerPluginDescription.create(newUpdate, null, LogManager.getConfigLogger());
                if( description != null )
                {
                    pendingDescriptions.put(pluginId, description);
                    cache.clear();
                    return;
                }
            }
        }
        else
        {
            for( ResourceFile dir : pluginDirs )
            {
                deleteArchive(pluginId, dir);
            }
            ServerPluginDescription plugin = findPluginDescription(pluginId);
            if( plugin != null )
            {
                ResourceFile location = plugin.getLocation();
                if( location != null )
                {
                    new File(location.toString()).delete();
                }
            }
        }
        // Reached by a full uninstall, or by an onlyUpdate call whose first directory held no
        // readable copy. Both cases are logged as an uninstall and hide the plugin from
        // getPlugins.
        SystemEventLog.PluginUninstalled.log(pluginId);
        pendingDescriptions.remove(pluginId);
        pluginStates.put(pluginId, InstallState.Uninstalled);
        storeInstallSource(pluginId, InstallSource.Unknown);
        cache.clear();
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    private void deleteArchive( String pluginId, ResourceFile dir )
    {
        if( dir instanceof FileResourceFile )
        {
            File pluginDir = ((FileResourceFile)dir).getFile();
            File oldPlugin = new File(pluginDir, pluginId + ".zip");
            oldPlugin.delete();
        }
        else if( dir instanceof PersistenceResourceFile )
        {
            PersistenceResourceFile entry = (PersistenceResourceFile)dir;
            PersistenceEntry sub = entry.getEntry().resolve(pluginId + ".zip");
            sub.deleteValue();
        }
    }

    /**
     * Use this method to upload a new plugin form the client. The client has no download access to the plugin store.
     *
     * @param in the inputstream of the plugin in zip format
     * @return the artifact key of the uploaded plugin or null
     * @throws IOException if an I/O failure is occurred
     */
    public @Nullable ArtifactKey uploadPlugin( InputStream in ) throws IOException, ClientMessageException
    {
        // Side-loaded installs record the SideLoad source and are logged as uploads. A stream that
        // is neither a plugin nor a core jar returns null.
        return installStream(in, InstallSource.SideLoad, SystemEventLog.PluginUploaded);
    }

    /**
     * Copies the stream to a temporary file, identifies it as a plugin or a core jar, checks core
     * compatibility and downgrades, then moves it into the default (last) plugin directory as
     * "<id>.zip". The new description is then recorded as pending. The temporary file is deleted
     * in every case.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    private ArtifactKey installStream( InputStream in,
                                       InstallSource installSource,
                                       SystemEventLog systemEventLog ) throws IOException, ClientMessageException
    {
        checkConfigPermission();
        List<ResourceFile> pluginDirs = ServerPluginManager.getInstance().getPluginDirs();
        ResourceFile defaultPluginDir = pluginDirs.get(pluginDirs.size() - 1);

        File tmpFile = null;
        try
        {
            File parent;
            // For a file directory the temporary file is created inside it, so the later move
            // stays in one directory. A persistence directory uses the system temp folder (parent
            // null), and its content is copied into the entry instead.
            if( defaultPluginDir instanceof FileResourceFile )
            {
                parent = ((FileResourceFile)defaultPluginDir).getFile();
                parent.mkdirs();
            }
            else if( defaultPluginDir instanceof PersistenceResourceFile )
            {
                parent = null;
            }
            else
            {
                throw new InternalError(defaultPluginDir.getClass().getName());
            }

            tmpFile = File.createTempFile("~tmp", ".plugin", parent);
            try(OutputStream out = new FileOutputStream(tmpFile))
            {
                IOFunctions.copyData(in, out);
            }
            ResourceFile source = new FileResourceFile(tmpFile);
            ServerPluginDescription description = ServerPluginDescription.create(source, null, LogManager.getConfigLogger());
            // ServerPluginDescription.create returns null for an archive that is not a plugin.
            // installCoreUpdate then treats the archive as a core jar and returns null if it has
            // no usable manifest.
            if( description == null )
            {
                // plugin not readable, it maybe a core update
                return installCoreUpdate(tmpFile, installSource, systemEventLog);
            }

            final String inetcoreDepdendency = description.getDependencyVersion(PLUGIN_INETCORE_ID);
            // The core version must start with the declared dependency. Dependency "24.4" accepts
            // core 24.4.1 and rejects 24.3.0. No check is made when the dependency is empty or the
            // core description is unknown.
            if( !StringFunctions.isEmpty(inetcoreDepdendency) )
            {
                ServerPluginDescription inetcoreServerPluginDescription = findPluginDescription(PLUGIN_INETCORE_ID);
                if( inetcoreServerPluginDescription != null )
                {
                    if( !inetcoreServerPluginDescription.getVersionString().startsWith(inetcoreDepdendency) )
                    {
                        throw new ClientMessageException(MSG.getMsg("err.incompatibleVersion",
                                                                    description.getDisplayName("id",
                                                                                               ClientLocale.getThreadLocale()),
                                                                    description.getVersionString(),
                                                                    inetcoreServerPluginDescription.getVersionString()));
                    }
                }
            }

            String id = description.getId();
            // An id that would leave the plugin directory ends the install with null, and nothing
            // is written except the temporary file, which the finally block removes.
            if( IOFunctions.isPathTraversal(id) )
            {
                return null;
            }

            ServerPluginDescription existingPlugin = findPluginDescription(id);
            if( existingPlugin != null )
            {
                //plugin already there, is it same and higher version?
                if( existingPlugin.getVersion().isHigherThan(description.getVersion()) )
                {
                    throw new ClientMessageException(MSG.getMsg("err.newerVersionInstalled",
                                                                description.getDisplayName("id", ClientLocale.getThreadLocale()),
                                                                description.getVersionString(),
                                                                existingPlugin.getVersionString()));
                }
            }
            if( defaultPluginDir instanceof FileResourceFile )
            {
                File zipFile = new File(parent, id + ".zip");
                source = new FileResourceFile(zipFile);
                // Replacement happens under a semaphore keyed by the target's absolute path, the
                // same way loadPluginProperties locks an archive before reading it. Any failed
                // move is reported as a ClientMessageException naming the plugin.
                try(ThreadUtils.Semaphore fileLock = getFileLock(source))
                {
                    synchronized( fileLock )
                    {
                        zipFile.delete();
                        try
                        {
                            Files.move(tmpFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        catch( Throwable e )
                        {
                            throw new ClientMessageException(MSG.getMsg("err.overridePlugin",
                                                                        description.getDisplayName("id",
                                                                                                   ClientLocale.getThreadLocale()),
                                                                        StringFunctions.getUserFriendlyErrorMessage(e)));
                        }
                    }
                }
            }
            else if( defaultPluginDir instanceof PersistenceResourceFile )
            {
                PersistenceResourceFile entry = (PersistenceResourceFile)defaultPluginDir;
                PersistenceEntry sub = entry.getEntry().resolve(id + ".zip");
                source = new PersistenceResourceFile(sub);
                try(ThreadUtils.Semaphore fileLock = getFileLock(source))
                {
                    synchronized( fileLock )
                    {
                        // Persistence storage receives the bytes of the temporary file rather than
                        // a moved file.
                        try(InputStream tmpIn = new FileInputStream(tmpFile))
                        {
                            sub.setInputStream(tmpIn);
                        }
                    }
                }
            }

            // Re-read from the final location, so the pending description points at the installed
            // archive rather than at the deleted temporary file. If it cannot be read, null is
            // returned although the archive is already written.
            ServerPluginDescription newPlugin = ServerPluginDescription.create(source, null, LogManager.getConfigLogger());
            if( newPlugin == null )
            {
                return null;
            }
            // Records the plugin as pending and Installed with its source, then clears the cache.
            // The returned key always carries the Uploaded channel, whatever the install source
            // was.
            pendingDescriptions.put(id, newPlugin);
            pluginStates.put(id, InstallState.Installed);
            storeInstallSource(id, installSource);
            cache.clear();

            systemEventLog.log(id, newPlugin.getVersionString());
            return ArtifactKey.from(id, null, newPlugin.getVersionString(), MavenChannel.Uploaded);
        }
        finally
        {
            // Runs on every exit. After a successful move the temporary file no longer exists, so
            // this deletion has nothing left to remove.
            if( tmpFile != null )
            {
                tmpFile.delete();
            }
        }
    }

    /**
     * Used when the archive is not a plugin. It needs a manifest with id and version, a writable
     * core directory, and an existing "<id>.jar" there. The archive is placed as
     * "pending-update/<id>.jar". The old description is re-registered with the new version, so
     * listings show the pending version.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input come from admin")
    private ArtifactKey installCoreUpdate( @Nonnull File tmpFile,
                                           InstallSource installSource,
                                           SystemEventLog systemEventLog ) throws IOException, ClientMessageException
    {
        PluginArchiveInfo description = readManifest(tmpFile);
        if( description == null )
        {
            return null;
        }

        File coreDir = getCoreDirectory(true);
        if( coreDir == null )
        {
            throw new ClientMessageException(MSG.getMsg("err.coredir"));
        }
        String jarName = description.key.getId() + ".jar";
        File oldFile = new File(coreDir, jarName);
        if( !oldFile.exists() )
        {
            throw new ClientMessageException(MSG.getMsg("err.notcorefile", jarName, new File(coreDir, jarName)));
        }

        File updateDir = new File(coreDir, "pending-update");
        updateDir.mkdirs();
        if( !updateDir.isDirectory() )
        {
            LogManager.getConfigLogger().warn("Update directory for core file was not created: " + updateDir);
            throw new ClientMessageException(MSG.getMsg("err.coredir"));
        }

        File zipFile = new File(updateDir, jarName);

        try(ThreadUtils.Semaphore fileLock = getFileLock(new FileResourceFile(zipFile)))
        {
            synchronized( fileLock )
            {
                zipFile.delete();
                try
                {
                    Files.move(tmpFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch( Throwable e )
                {
                    throw new ClientMessageException(MSG.getMsg("err.overridePlugin",
                                                                jarName,
                                                                StringFunctions.getUserFriendlyErrorMessage(e)));
                }
            }
        }

        // The state is set even when the plugin manager has no description for this id. Pending
        // description, install source and cache are updated only when it has one.
        pluginStates.put(description.id, InstallState.Installed);
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();

        ServerPluginDescription oldVersionDescription = serverPluginManager.getPluginDescription(description.id);
        if( oldVersionDescription != null )
        {
            pendingDescriptions.put(description.id, ServerPluginDescription.create(oldVersionDescription, description.version));
            storeInstallSource(description.id, installSource);
            cache.clear();
        }

        systemEventLog.log(description.id, description.version);
        return description.key;
    }

    /**
     * Parses the manifest with Properties, which accepts the "Name: value" lines. Specification
     * attributes are preferred over Implementation attributes. A missing manifest, a missing id or
     * version, or an id that would escape a directory gives null. The archive is closed on every
     * path.
     */
    private @Nullable PluginArchiveInfo readManifest( @Nonnull File tmpFile ) throws IOException
    {
        try(ArchiveFile file = new FileResourceFile(tmpFile).createArchiveFile())
        {
            ZipEntry manifestEntry = file.getEntry("META-INF/MANIFEST.MF");
            if( manifestEntry == null )
            {
                return null;
            }
            Properties mainAttributes = new Properties();
            mainAttributes.load(file.getInputStream(manifestEntry));
            PluginArchiveInfo archiveInfo = new PluginArchiveInfo();
            archiveInfo.id = mainAttributes.getProperty("Specification-Title");
            if( archiveInfo.id == null )
            {
                archiveInfo.id = mainAttributes.getProperty("Implementation-Title");
            }
            archiveInfo.version = mainAttributes.getProperty("Specification-Version");
            if( archiveInfo.version == null )
            {
                archiveInfo.version = mainAttributes.getProperty("Implementation-Version");
            }
            if( archiveInfo.id == null || archiveInfo.version == null || IOFunctions.isPathTraversal(archiveInfo.id) )
            {
                return null;
            }
            archiveInfo.key = ArtifactKey.from(archiveInfo.id, null, archiveInfo.version, MavenChannel.Uploaded);
            return archiveInfo;
        }
    }

    /**
     * @param checkWritable if the inetcore plugin is required by the point of calling. Used to print a warning.
     * @return the directory of the inetcore.jar, if inetcore is located as a single writable jar in embedded mode,
     *         otherwise null
     */
    private @Nullable File getCoreDirectory( boolean checkWritable )
    {
        // Returns the jar's parent directory only if four conditions all hold: the core location
        // is a ".jar", the process starter is running, persistence is file-based, and the jar is
        // writable. "/opt/app/lib/core.jar" would yield "/opt/app/lib". checkWritable adds a
        // warning naming the file when these conditions fail.
        URL core = getCoreLocation();
        if( core == null )
        {
            return null;
        }
        File coreFile = IOFunctions.getFile(core);
        boolean canUpdate = coreFile.getName().endsWith(".jar") && ProcessStarter.isProcessStarterRunning() && Persistence
                .isFilePersistence()
                            && Files.isWritable(coreFile.toPath());
        if( canUpdate )
        {
            return coreFile.getParentFile();
        }
        if( checkWritable )
        {
            LogManager.getConfigLogger().warn("Detected core file: " + coreFile);
        }
        return null;
    }

    /**
     * Location of the jar or directory that holds ProcessStarter. getCoreDirectory and
     * loadPluginProperties treat it as the core archive.
     */
    @Nullable URL getCoreLocation()
    {
        return ProcessStarter.class.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * Pending descriptions from this session win over the loaded ones, so every lookup here sees
     * freshly installed or updated versions.
     */
    private @Nullable ServerPluginDescription findPluginDescription( String pluginId )
    {
        ServerPluginDescription existingPlugin = pendingDescriptions.get(pluginId);
        if( existingPlugin != null )
        {
            return existingPlugin;
        }
        return ServerPluginManager.getInstance().getPluginDescription(pluginId);
    }

    /**
     * A null URL or an IOException gives null. The exception is logged, and callers then show no
     * icon.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Input come from plugin store")
    private static byte @Nullable [] readUrlBytes( @Nullable URL url )
    {
        if( url == null )
        {
            return null;
        }
        try
        {
            return IOFunctions.readBytes(url.openStream());
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error(e);
        }
        return null;
    }

    /**
     * Deactivate a plugin
     *
     * @param pluginId the id of the plugin to deactivate
     * @return true if the deactivation requires a restart of the server to get the plugin deactivated
     */
    public boolean deactivate( String pluginId )
    {
        // Same path as activate. true means the plugin stays loaded until restart.
        return setPluginActivation(pluginId, SystemEventLog.PluginDeactivated, false);
    }

    /**
     * Activate a plugin
     *
     * @param pluginId the id of the plugin to activate
     * @return true if the activation requires a restart of the server to get the plugin active
     */
    public boolean activate( String pluginId )
    {
        return setPluginActivation(pluginId, SystemEventLog.PluginActivated, true);
    }

    /**
     * Requires the configuration permission and writes the event log entry before the change. The
     * whole activation map is stored in the active configuration. The result is true when the
     * loaded state differs from the request: deactivating a loaded plugin gives true, since it
     * stays loaded until restart.
     */
    private boolean setPluginActivation( String pluginId, SystemEventLog systemEventLog, boolean activate )
    {
        checkConfigPermission();

        systemEventLog.log(pluginId);

        Configuration config = getActiveConfiguration();

        Map<String, Boolean> activated = activatedPlugins.get();
        activated.put(pluginId, activate);
        config.putValue(ConfigKey.PLUGINS_ACTIVATED, activated);

        cache.clear();

        boolean loaded = ServerPluginManager.getInstance().isPluginLoaded(pluginId);
        return loaded != activate;
    }

    /**
     * Uses the named recovery configuration when one is set and exists. Otherwise it uses the
     * current configuration.
     */
    private static @Nonnull Configuration getActiveConfiguration()
    {
        Configuration config = null;
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        String recoveryConfig = ConfigurationManager.getRecoveryConfiguration();
        if( recoveryConfig != null )
        {
            config = configManager.get(recoveryConfig);
        }
        if( config == null )
        {
            config = configManager.getCurrent();
        }
        return config;
    }

    /**
     * An explicit entry in the activation map always wins. Without one, recovery mode treats every
     * known plugin not flagged "optional" as active, and normal mode reports whether the plugin
     * manager has loaded it.
     */
    private boolean isPluginActivated( String pluginId, boolean recoveryMode )
    {
        Boolean cfgActivated = activatedPlugins.get().get(pluginId);
        if( cfgActivated != null )
        {
            return cfgActivated;
        }
        if( recoveryMode )
        {
            //in recovery mode only non-optional plugins are active if no config is present
            ServerPluginDescription description = findPluginDescription(pluginId);
            if( description == null )
            {
                return false;
            }
            return !description.getFlags().contains("optional");
        }
        else
        {
            return ServerPluginManager.getInstance().isPluginLoaded(pluginId);
        }
    }

    /**
     * Returns the entries under "plugin.properties.d/" with that prefix removed, so
     * "plugin.properties.d/icon.svg" becomes "icon.svg". The result is cached per plugin id,
     * including an empty map when no archive is found and a partial map when reading fails
     * halfway.
     */
    private @Nonnull Map<String, byte[]> loadPluginProperties( @Nonnull ServerPluginDescription details )
    {
        String key = "description:" + details.getId();
        Map<String, byte[]> result = (Map<String, byte[]>)cache.get(key);
        if( result != null )
        {
            return result;
        }
        result = new TreeMap<>();
        ResourceFile file = details.getLocation();
        // The core plugin may have no location. Its archive is then resolved from the core code
        // source. Without one, the "/WEB-INF/lib/inetcore.jar" servlet resource is used. A "file:"
        // URL is used directly. Any other URL is trimmed to start at "/WEB-INF/lib/", so
        // "/ctx/WEB-INF/lib/x.jar" becomes "/WEB-INF/lib/x.jar".
        if( file == null && PluginConfigManager.PLUGIN_INETCORE_ID.equals(details.getId()) )
        {
            try
            {
                URL jarLocation = getCoreLocation();
                if( jarLocation == null )
                {
                    ServletContext servletContext = ServletUtils.getServletContext();
                    if( servletContext != null )
                    {
                        file = new ServletResourceFile(servletContext, "/WEB-INF/lib/inetcore.jar");
                    }
                }
                else if( "file".equals(jarLocation.getProtocol()) )
                {
                    File jarFile = IOFunctions.getFile(jarLocation);
                    file = new FileResourceFile(jarFile);
                }
                else
                {
                    ServletContext servletContext = ServletUtils.getServletContext();
                    if( servletContext != null )
                    {
                        String relativePath = jarLocation.getPath();
                        int index = relativePath.indexOf("/WEB-INF/lib/");
                        if( index > 0 )
                        {
                            relativePath = relativePath.substring(index);
                        }
                        file = new ServletResourceFile(servletContext, relativePath);
                    }
                }
            }
            catch( Throwable t )
            {
                LogManager.getConfigLogger().error(t);
            }
        }

        if( file == null || !file.exists() )
        {
            result = Collections.emptyMap();
            cache.put(key, result);
            return result;
        }

        try(ThreadUtils.Semaphore fileLock = getFileLock(file))
        {
            synchronized( fileLock )
            {
                try(ArchiveFile archive = file.createArchiveFile())
                {
                    // Entries are read in archive order into a TreeMap. Only entries under the
                    // data folder are kept, and every other entry is skipped.
                    for( ZipEntry current; (current = archive.getNextEntry()) != null; )
                    {
                        String name = current.getName();
                        String dataFolder = "plugin.properties.d/";
                        if( name.startsWith(dataFolder) )
                        {
                            result.put(name.substring(dataFolder.length()), IOFunctions.readBytes(archive.getInputStream(current)));
                        }
                    }
                }

            }
        }
        catch( Throwable ex )
        {
            LogManager.getConfigLogger().error("Corrupt file " + file, ex);
        }
        cache.put(key, result);
        return result;
    }

    /**
     * The semaphore is keyed by the absolute path. Callers hold it and also synchronize on it
     * while reading or replacing that archive.
     */
    private static ThreadUtils.Semaphore getFileLock( @Nonnull ResourceFile input )
    {
        return ThreadUtils.getSemaphore(input.getAbsolutePath());
    }

    /**
     * Null-tolerant decoding, so a missing changelog entry passes null on to ReleaseNotesUtils
     * instead of failing.
     */
    private static @Nullable String toUtf8String( byte @Nullable [] data )
    {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /*
     * *******************************************************************************************************************
     * Store state
     * *******************************************************************************************************************
     */

    private final Map<String, InstallState> pluginStates = new ConcurrentHashMap<>();

    /**
     * Descriptions of plugins installed or updated since start, not yet loaded by the plugin
     * manager. findPluginDescription and getInstalledPluginsIDs read it first. uninstallPlugin
     * removes entries again.
     */
    private final Map<String, ServerPluginDescription> pendingDescriptions = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so listeners can be added while an update is notifying the current ones.
     */
    private final List<StoreCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Default for store-only plugins in getPlugins. It is true only for a non-public store whose
     * main plugin directory is a file directory.
     */
    private final boolean deinstallable;
    {
        deinstallable = !isPublicStore() && ServerPluginManager.getInstance().getPluginDir() instanceof FileResourceFile;
    }

    /**
     * Null for a public store or when no filter is registered. loadAvailablePlugins then keeps
     * every artifact.
     */
    private PluginStoreFilter storeFilter;

    /**
     * Skips the write when the value is unchanged. The shared map from getInstallSources is
     * changed in place and persisted as a whole. A null value leaves an entry that
     * getInstallSource reports as Unknown.
     */
    private void storeInstallSource( @Nonnull String moduleId, InstallSource installSource )
    {
        Map<String, InstallSource> sources = getInstallSources();
        if( sources.get(moduleId) == installSource )
        {
            // no change, no saving required
            return;
        }
        sources.put(moduleId, installSource);
        storage.write("installSources", sources);
    }

    /**
     * Unknown is returned both for ids without an entry and for entries set to null.
     */
    private @Nonnull InstallSource getInstallSource( @Nonnull String moduleId )
    {
        Map<String, InstallSource> sources = getInstallSources();
        InstallSource installSource = sources.get(moduleId);
        return installSource == null ? InstallSource.Unknown : installSource;
    }

    /**
     * Loaded from storage once and kept in the memory cache. Because every change is persisted
     * immediately, a cache clear only forces a re-read of the same data.
     */
    private @Nonnull Map<String, InstallSource> getInstallSources()
    {
        Map<String, InstallSource> sources = (Map<String, InstallSource>)cache.get("installSources");
        if( sources == null )
        {
            sources = storage.read("installSources", Map.class, String.class, InstallSource.class);
            if( sources == null )
            {
                sources = new HashMap<>();
            }
            cache.put("installSources", sources);
        }
        return sources;
    }

    /*
     * *******************************************************************************************************************
     * Update check
     * *******************************************************************************************************************
     */

    private static final ConfigValue<Map<String, Boolean>> activatedPlugins = new RecoveryConfigValue(ConfigKey.PLUGINS_ACTIVATED);

    /**
     * Beta preference used by update runs, notifications and the changes document.
     */
    public static final ConfigValue<Boolean> STORE_BETAVERSION = new RecoveryConfigValue(PluginStoreClientPlugin.KEY_STORE_BETAVERSION);

    /**
     * Fixed id under which the plugin-update notification generator is registered, unregistered
     * and cleared.
     */
    @Nonnull
    private static final GUID updateNotificationId = GUID.valueOf("bp8wa194qt6iqiwoaq3szzadv");
    /**
     * Fixed id for the application-update notification, kept separate so that both notifications
     * can coexist.
     */
    @Nonnull
    private static final GUID appUpdateNotificationId = GUID.valueOf("epjdltr0vvevf5jnrqr0qmfps");

    /**
     * Interval in days, as the multiplication in startUpdateTask shows. Changing it restarts the
     * update task once the plugin manager reports INIT. The null check skips that call while this
     * static field itself is still being initialized.
     */
    public static final ConfigValue<Integer> STORE_UPDATEINTERVAL = new RecoveryConfigValue<Integer>(PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL)
    {
        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException
        {
            super.setValue(value);
            if( STORE_UPDATEINTERVAL != null //if value is initialized
                && ServerPluginManager.getInstance().getState() == ServerPluginManagerState.INIT ) // and the plugin is loaded
            {
                PluginConfigManager.getInstance().startUpdateTask();
            }
        }
    };

    /**
     * Null until startUpdateTask runs, and replaced by each call. silentUpdate and blockingUpdate
     * both rely on it.
     */
    private UpdateTask updateTask;

    /**
     * Cancels any previous task and installs a new one even when updates are disabled. In that
     * case the task is never scheduled, but silentUpdate and blockingUpdate can still run it. An
     * interval of zero or less also removes the plugin-update notification.
     */
    public void startUpdateTask()
    {
        if( isPublicStore() )
        {
            return;
        }
        UpdateTask oldTask = updateTask;
        final UpdateTask task = updateTask = new UpdateTask();
        if( oldTask != null )
        {
            oldTask.cancel();
        }
        long interval = STORE_UPDATEINTERVAL.get();
        if( interval <= 0 )
        {
            NotificationManager.getInstance().unregisterGenerator(updateNotificationId);
            NotificationManager.getInstance().clearGeneratorState(updateNotificationId);
            return;
        }
        ForkJoinPool.commonPool().execute(() ->
        {
            // Converts days to milliseconds: 1 gives 86,400,000. The first run is due one interval
            // after the last query. A query 20 hours ago with a one-day interval gives a delay of
            // 4 hours.
            long intervalMillis = interval * 1000 * 60 * 60 * 24;
            long lastUpdate = getLastStoreQueryTime();
            long delay = lastUpdate + intervalMillis - System.currentTimeMillis();
            // Overdue runs, and runs whose last update or detail refresh left its marker behind,
            // start after ten seconds instead of immediately or never.
            if( delay < 10 * 1000 || storage.exists("updateRunning") || storage.exists("PluginRefreshKeys") )
            {
                // prevent updates on every start
                delay = 10 * 1000;
            }
            DefaultTimer.getInstance().schedule(task, delay, intervalMillis);
            // When the first run is far off, notifications are refreshed at once from stored data.
            // Users then see pending updates without waiting for the scheduled run.
            if( delay > 10 * 1000 )
            {
                task.notifyAppUpdate(getWebsiteDownload());
                task.updateNotifications();
            }
        });
    }

    /**
     * Update the store data in the background.
     *
     * @param forcedUpdate run the update even if the last query was less than an hour ago
     */
    public void silentUpdate( boolean forcedUpdate )
    {
        // No task means updates were never started, for example for a public store. Unless forced,
        // at most one background run per hour happens: a last query 30 minutes ago returns here.
        if( updateTask == null )
        {
            return;
        }
        if( !forcedUpdate )
        {
            long lastUpdate = getLastStoreQueryTime();
            if( lastUpdate + 60 * 60 * 1000 > System.currentTimeMillis() )
            {
                // no update need, only update every hour
                return;
            }
        }
        ForkJoinPool.commonPool().execute(() ->
        {
            updateTask.run();
        });
    }

    /**
     * Run the update directly and in the current thread.
     */
    public void blockingUpdate()
    {
        // Starts the task if needed and runs it in the calling thread. If another run is already
        // active, runImpl returns immediately, and the loop waits in one-second slices until that
        // run ends. An interrupt is rethrown unchecked.
        if( updateTask == null )
        {
            startUpdateTask();
            if( updateTask == null )
            {
                // update was not possible
                return;
            }
        }
        UpdateTask task = updateTask;
        task.runImpl();
        synchronized( task )
        {
            while( task.running )
            {
                try
                {
                    task.wait(1000);
                }
                catch( InterruptedException e )
                {
                    throw ErrorCode.throwAny(e);
                }
            }
        }
    }

    /**
     * Reads the marker that runImpl writes at the start of a run and overwrites when it ends.
     */
    public boolean isUpdateRunning()
    {
        return storage.read("updateRunning", String.class) != null;
    }

    public WebsiteDownloadResponseData getWebsiteDownload()
    {
        return storage.read("WebsiteDownload", WebsiteDownloadResponseData.class);
    }

    /**
     * German locales get the German document, and all others get the English one. Either may be
     * null before an update run has stored it.
     */
    public String getChangesDocument( Locale locale )
    {
        if( Locale.GERMAN.getLanguage().equals(locale.getLanguage()) )
        {
            return storage.read("ChangesDocumentDE", String.class);
        }
        return storage.read("ChangesDocumentEN", String.class);
    }

    /**
     * Register a callback, that is notifies if the store was changed, or if an update is started
     *
     * @param storeCallback the callback function to fire
     */
    public void addListener( @Nonnull StoreCallback storeCallback )
    {
        // Listeners receive setWorking around every update run and onStoreChanged after changes or
        // cache clears.
        listeners.add(storeCallback);
    }

    private void checkConfigPermission() throws AccessDeniedException
    {
        if( !SystemPermissionChecker.checkAccess(Permission.CONFIGURATION) )
        {
            throw new AccessDeniedException(Permission.CONFIGURATION);
        }
    }

    /**
     * Timer task for the periodic store update. running, guarded by the task's monitor, allows one
     * run at a time, and blockingUpdate waits on the same monitor.
     */
    class UpdateTask extends DefaultTimerTask
    {
        private boolean running;

        /**
         * A concurrent call returns at once instead of queuing. The persisted "updateRunning"
         * marker lets startUpdateTask see a run that was cut short. notifyAll wakes blockingUpdate
         * waiters after running is reset.
         */
        public void runImpl()
        {
            synchronized( this )
            {
                if( running )
                {
                    return;
                }
                running = true;
            }
            try
            {
                storage.write("updateRunning", "true");
                runUpdate();
            }
            finally
            {
                storage.write("updateRunning", null);
                synchronized( this )
                {
                    running = false;
                    notifyAll();
                }
            }
        }

        /**
         * Order matters: listeners are marked working, the old error is saved, and the artifact
         * list is loaded. Changed details are then refreshed, category names fetched and the cache
         * cleared, so getPlugins uses new data. Application download data follows, then
         * notifications and install sources. Listeners hear onStoreChanged only if details, the
         * application version or the error state changed.
         */
        private void runUpdate()
        {
            for( StoreCallback listener : listeners )
            {
                try
                {
                    listener.setWorking(true);
                }
                catch( Throwable t )
                {
                    LogManager.getConfigLogger().error(t);
                }
            }

            String lastServerError = getServerError();

            List<ArtifactKey> list = loadAvailablePlugins();

            List<ArtifactKey> importantPlugins = new ArrayList<>();

            Map<String, Map<String, List<ArtifactKey>>> nextVersions = groupArtifactkeys(list);
            for( var versions : nextVersions.values() )
            {
                for( var major : versions.entrySet() )
                {
                    List<ArtifactKey> artifacts = major.getValue();
                    artifacts.sort( ( art1, art2 ) -> art2.getVersionValue().compareTo(art1.getVersionValue()));
                    boolean beta = false;
                    // Per sorted group, the newest beta above the newest release and that release
                    // itself are candidates, and older versions are ignored. [1.3.2B, 1.3.1B,
                    // 1.3.0R, 1.2.9R] selects 1.3.2 and 1.3.0. A group with no release selects
                    // only its newest beta.
                    for( ArtifactKey artifactKey : artifacts )
                    {
                        if( artifactKey.getChannel() == MavenChannel.Beta )
                        {
                            if( !beta )
                            {
                                addIfCachedChanged(importantPlugins, artifactKey);
                            }
                            beta = true;
                        }
                        else
                        {
                            beta = false;
                            addIfCachedChanged(importantPlugins, artifactKey);
                            break;
                        }
                    }
                }
            }

            // Only candidates whose persisted details are missing or hold another version are
            // requested. A non-empty answer counts as a change.
            List<PluginDetail> refreshedPluginList = refreshPluginDetails(importantPlugins);

            // collect category names
            loadCategories(true, null, null, true);
            cache.clear();

            boolean newMessage = !refreshedPluginList.isEmpty();

            try
            {
                // A local subclass that runs init() on construction and fixes the beta preference
                // and the boolean argument of getChangesDocument.
                class ChangesConnector extends WebsiteDownloadConnector
                {
                    ChangesConnector()
                    {
                        init();
                    }

                    String getChangesDocument( @Nonnull Locale locale ) throws IOException
                    {
                        return super.getChangesDocument(locale, STORE_BETAVERSION.get(), false);
                    }
                }
                ChangesConnector downloadConnector = new ChangesConnector();
                WebsiteDownloadResponseData newVersionData = downloadConnector.getWebsiteDownloadResponseData(STORE_BETAVERSION.get());
                if( newVersionData != null )
                {
                    WebsiteDownloadResponseData oldVersionData = getWebsiteDownload();
                    // Download data and both change documents are stored only for a version
                    // strictly higher than the stored one, and only then is the application
                    // notification updated. Any failure in this step is logged at debug level and
                    // ignored.
                    if( oldVersionData == null
                        || new Version(newVersionData.getVersion()).isHigherThan(new Version(oldVersionData.getVersion())) )
                    {
                        storage.write("WebsiteDownload", newVersionData);

                        String changesDocumentEN = downloadConnector.getChangesDocument(Locale.ENGLISH);
                        storage.write("ChangesDocumentEN", changesDocumentEN);

                        String changesDocumentDE = downloadConnector.getChangesDocument(Locale.GERMAN);
                        storage.write("ChangesDocumentDE", changesDocumentDE);

                        newMessage = true; // send message
                        notifyAppUpdate(newVersionData);
                    }
                }
            }
            catch( Throwable e )
            {
                LogManager.getConfigLogger().debug(e); // silent exception
            }

            updateNotifications();
            updateInstallSources(refreshedPluginList);

            String newServerError = getServerError();
            // A change in either direction counts: a failure appearing, or a failure clearing
            // after a successful query.
            if( lastServerError != null && newServerError == null
                || lastServerError == null && newServerError != null )
            {
                newMessage = true;
            }

            // Every listener is told that work has finished, even if onStoreChanged throws for it.
            // Each listener's failure is logged without affecting the others.
            for( StoreCallback listener : listeners )
            {
                try
                {
                    if( newMessage )
                    {
                        listener.onStoreChanged();
                    }
                    listener.setWorking(false);
                }
                catch( Throwable t )
                {
                    LogManager.getConfigLogger().error(t);
                }
            }
        }

        /**
         * A candidate is added when nothing is stored for it or the stored detail is for another
         * version.
         */
        private void addIfCachedChanged( @Nonnull List<ArtifactKey> importantRemoteKeys, @Nonnull ArtifactKey remoteKey )
        {
            String key = remoteKey.getStoragePluginDetailKey();
            PluginDetail cached = storage.read(key, PluginDetail.class);
            if( cached == null || !Objects.equals(remoteKey.getVersion(), cached.getVersion()) )
            {
                importantRemoteKeys.add(remoteKey);
            }
        }

        /**
         * With more than one plugin directory, entries are first cleared for uninstalled plugins,
         * for Unknown sources, and for plugins whose archive lies in the first directory. For
         * refreshed details at the same version as the local plugin, the source is then switched
         * to the store channel when the local file's SHA-1 equals the store checksum. A Beta
         * install whose identical file is now on Release becomes Release.
         */
        @SuppressFBWarnings(value = "UNSAFE_HASH_EQUALS", justification = "no client access")
        private void updateInstallSources( List<PluginDetail> plugins )
        {
            boolean save = false;
            List<ResourceFile> pluginDirs = ServerPluginManager.getInstance().getPluginDirs();
            String primaryPath = pluginDirs.size() > 1 ? pluginDirs.get(0).getAbsolutePath() : null;
            if( primaryPath != null )
            {
                //detect side-loaded plugins
                for( Entry<String, InstallSource> entry : new HashSet<>(getInstallSources().entrySet()) )
                {
                    String id = entry.getKey();
                    InstallSource source = entry.getValue();
                    ServerPluginDescription description = findPluginDescription(id);
                    if( description == null || source == InstallSource.Unknown )
                    {
                        //uninstalled or unknown source
                        storeInstallSource(id, null);
                        save = true;
                        continue;
                    }

                    ResourceFile location = description.getLocation();
                    if( location == null || !location.getAbsolutePath().startsWith(primaryPath) )
                    {
                        //not located in first plugin dir
                        continue;
                    }

                    storeInstallSource(id, null);
                    save = true;
                }
            }

            //detect if an updateable plugins were reinstalled with same version as remote version
            for( PluginDetail detail : plugins )
            {
                String id = detail.getId();
                InstallSource oldValue = getInstallSource(id);
                if( oldValue == InstallSource.Unknown )
                {
                    // only check plugins with known sources
                    continue;
                }
                ServerPluginDescription description = findPluginDescription(id);
                boolean sameVersion = description != null && description.getVersion().compareTo(detail.getVersionValue()) == 0;
                if( !sameVersion )
                {
                    // local is not the remote version -> not a reset to release, no more checks required
                    continue;
                }
                String sha1 = detail.getSha1();
                MavenChannel current = detail.getChannel();
                // A source that already matches the detail's channel needs no change. Any other
                // recorded source, such as SideLoad, falls through to the checksum comparison.
                switch( oldValue )
                {
                    case Release:
                        if( current == MavenChannel.Release )
                        {
                            continue;
                        }
                        break;
                    case Beta:
                        if( current == MavenChannel.Beta )
                        {
                            continue;
                        }
                        break;
                    default:
                        // mark current source
                }
                ResourceFile location = description.getLocation();
                if( location instanceof FileResourceFile && sha1Hex(((FileResourceFile)location).getFile()).equals(sha1) )
                {
                    storeInstallSource(id, current == MavenChannel.Release ? InstallSource.Release : InstallSource.Beta);
                    save = true;
                }
            }
            if( save )
            {
                cache.clear();
            }
        }

        /**
         * Reads the whole file into memory and returns its digest as a hex string. The caller
         * compares it with the store's value using exact string equality. Any failure is rethrown
         * unchecked.
         */
        @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_SHA1", justification = "no security, only a checksum")
        private String sha1Hex( File inputFile )
        {
            try
            {
                byte[] data = IOFunctions.readBytes(inputFile);
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(data);
                byte[] result = sha1.digest();
                return EncodingFunctions.toHexString(result, result.length);
            }
            catch( Exception e )
            {
                throw ErrorCode.throwAny(e);
            }
        }

        /**
         * Counts installed plugins in the Updateable state for the configured beta preference.
         * With none, the notification and the remembered set are removed. A new generator is
         * registered only when some plugin is missing from the set already reported, and its
         * period key is the count, so 3 updates give "3". Help caches are reset only when updates
         * exist.
         */
        private void updateNotifications()
        {
            // check store data
            Collection<PluginMergedDetails> list = getPlugins(null, null, STORE_BETAVERSION.get(), null, null);

            Set<String> newSet = new HashSet<>();
            for( PluginMergedDetails detail : list )
            {
                if( detail.getAvailableState() == AvailableState.Updateable )
                {
                    newSet.add(detail.getId());
                }
            }
            if( newSet.isEmpty() )
            {
                NotificationManager.getInstance().unregisterGenerator(updateNotificationId);
                NotificationManager.getInstance().clearGeneratorState(updateNotificationId);
                // a later update of the same plugins is reported again
                storage.remove("PluginsWithUpdate");
                return;
            }
            else
            {
                Set<String> oldSet = storage.read("PluginsWithUpdate", HashSet.class, String.class);
                if( oldSet == null || !oldSet.containsAll(newSet) )
                {
                    final int updateCount = newSet.size();
                    PermissionNotificationGenerator notificationGenerator = new PermissionNotificationGenerator()
                    {
                        @Override
                        public String getPeriodKey()
                        {
                            return String.valueOf(updateCount);
                        }

                        @Override
                        public @Nonnull GUID getId()
                        {
                            return updateNotificationId;
                        }

                        @Override
                        public String getGroupingKey()
                        {
                            return "notificationgroup.store";
                        }

                        @Override
                        public @Nonnull Notification createNotification()
                        {
                            Notification notification = new Notification(MSG.getMsg("notification.pluginupdate.title"),
                                                                         MSG.getMsg("notification.pluginupdate.msg",
                                                                                    updateCount));
                            notification.setTargetUrl("store/installed");
                            return notification;
                        }
                    };
                    NotificationManager.getInstance().registerGenerator(notificationGenerator);
                    storage.write("PluginsWithUpdate", newSet);
                }
            }

            // reset help files if a plugin update was detected
            ServerPluginManager.getInstance().runIfPluginLoaded("help", new Executable()
            {
                @Override
                public void execute()
                {
                    HelpPluginSetup.resetCaches();
                }
            });
        }

        /**
         * Registers the application-update notification when the offered version is strictly
         * higher than the running one, using the version as period key. Otherwise the notification
         * is removed. The date is formatted in medium style when the notification is created. Null
         * data does nothing.
         */
        private void notifyAppUpdate( WebsiteDownloadResponseData newVersionData )
        {
            if( newVersionData == null )
            {
                return;
            }
            Version appVersion = ApplicationDescription.get().getVersion();
            String newVersionString = newVersionData.getVersion();
            Date lastUpdateDate = newVersionData.getLastUpdateDate();
            boolean newVersion = new Version(newVersionString).isHigherThan(appVersion);
            if( newVersion )
            {
                PermissionNotificationGenerator notificationGenerator = new PermissionNotificationGenerator()
                {
                    @Override
                    public String getPeriodKey()
                    {
                        return newVersionString;
                    }

                    @Override
                    public @Nonnull GUID getId()
                    {
                        return appUpdateNotificationId;
                    }

                    @Override
                    public String getGroupingKey()
                    {
                        return "notificationgroup.store";
                    }

                    @Override
                    public @Nonnull Notification createNotification()
                    {
                        var lastUpdateString = DateFormat.getDateInstance(DateFormat.MEDIUM)
                                                         .format(lastUpdateDate);
                        Notification notification = new Notification(MSG.getMsg("notification.appupdate.title"),
                                                                     MSG.getMsg("notification.appupdate.msg",
                                                                                newVersionString,
                                                                                lastUpdateString));
                        notification.setTargetUrl("store/installed");
                        return notification;
                    }
                };
                NotificationManager.getInstance().registerGenerator(notificationGenerator);
            }
            else
            {
                NotificationManager.getInstance().unregisterGenerator(appUpdateNotificationId);
                NotificationManager.getInstance().clearGeneratorState(appUpdateNotificationId);
            }
        }
    }

    /**
     * Empties the memory cache, then notifies every listener. A listener's exception is logged and
     * does not stop the others.
     */
    protected void clearCache()
    {
        cache.clear();
        for( StoreCallback listener : listeners )
        {
            try
            {
                listener.onStoreChanged();
            }
            catch( Exception e )
            {
                LogManager.getConfigLogger().error(e);
            }
        }
    }

    /**
     * Maps the five application ids declared below to display names. Any other id is returned
     * unchanged.
     */
    public static @Nonnull String getAppName( @Nonnull String moduleId )
    {
        switch( moduleId )
        {
            case PluginConfigManager.PLUGIN_REPORTING_ID:
                return "i-net Clear Reports";
            case PluginConfigManager.PLUGIN_PDFC_ID:
                return "i-net PDFC";
            case PluginConfigManager.PLUGIN_HELPDESK_ID:
                return "i-net HelpDesk";
            case PluginConfigManager.PLUGIN_COWORK_ID:
                return "i-net CoWork";
            case PluginConfigManager.PLUGIN_INETCORE_ID:
                return "i-net Enterprise";
        }
        return moduleId;
    }

    /**
     * Core plugin id. The code uses it for core dependency checks, core-jar handling, environment
     * filtering and loading the core archive's properties.
     */
    public static final String PLUGIN_INETCORE_ID = "inetcore";

    public static final String PLUGIN_REPORTING_ID = "reporting";

    public static final String PLUGIN_HELPDESK_ID = "helpdesk";

    public static final String PLUGIN_COWORK_ID = "cowork";

    public static final String PLUGIN_PDFC_ID = "pdfc";
}
