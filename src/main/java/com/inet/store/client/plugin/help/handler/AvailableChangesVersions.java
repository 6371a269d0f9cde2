/*
 * Backs the service method availableChangesVersion. It collects the version strings from every
 * plugin's changes, reduces each to major.minor and drops the entry matching the running
 * application's version. The rest is returned sorted from newest to oldest. An entry with an empty
 * key for the current version is always placed first.
 */
package com.inet.store.client.plugin.help.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.ApplicationDescription;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.plugin.help.ReleaseInformationProcessor;
import com.inet.store.client.shared.PluginMergedDetails;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Returns all available changes-versions.
 */
public class AvailableChangesVersions extends ServiceMethod<Void,List<LocalizedKey>>
{
    public List<LocalizedKey> loadAvailableChangesVersions( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object input ) throws IOException
    {
        Collection<PluginMergedDetails> plugins = PluginConfigManager.getInstance().getPlugins( null, null, true, null, null );
        Set<String> changes = new HashSet<>();
        // The set removes duplicate raw version strings before parsing.
        plugins.forEach( plugin -> changes.addAll( plugin.getChanges() ) );
        Version currentVersion = ApplicationDescription.get().getVersion();
        List<LocalizedKey> result = changes.stream().map( value -> {
            Version version = new Version( value );
            // A value parsed to major 3 and minor 2 gives the key 3.2 with the label built from
            // that text.
            String majorMinor = version.getMajor() + "." + version.getMinor();
            return new LocalizedKey( majorMinor, ReleaseInformationProcessor.messages.getMsg( "changelog.label", majorMinor ) );
        } ).filter( lk -> !( currentVersion + "." ).startsWith( lk.getKey() + "." ) ).distinct().collect( Collectors.toList() );
        // Compares b against a, which sorts in descending order, newest major.minor first.
        result.sort( ( a, b ) -> new Version( b.getKey() ).compareTo( new Version( a.getKey() ) ) );
        // Inserted after sorting so the current-version entry, with its empty key, stays at index
        // 0.
        result.add( 0, new LocalizedKey( "", ReleaseInformationProcessor.messages.getMsg( "changelog.label.currentVersion" ) ) );
        return result;
    }

    @Override
    public String getMethodName()
    {
        return "availableChangesVersion";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public List<LocalizedKey> invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object input ) throws IOException
    {
        return loadAvailableChangesVersions( req, resp, input );
    }

}
