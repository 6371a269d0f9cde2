// Stand-in for the host platform: a numeric version "major.minor.build[.revision]", comparable part by part.
package com.inet.shared.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class Version implements Comparable<Version>
{
    private final int[] parts;

    /**
     * Parses a version like "25.10.3" or "26.4". Each dot separated part counts up to its first non-digit, so
     * "25.10.587-SNAPSHOT" reads as 25.10.587; parsing stops at the first part without leading digits.
     * @param version the version text
     * @throws IllegalArgumentException if the text does not start with a number
     */
    public Version( @Nonnull String version )
    {
        List<Integer> values = new ArrayList<>();
        for( String part : version.trim().split( "\\." ) )
        {
            int end = 0;
            while( end < part.length() && Character.isDigit( part.charAt( end ) ) )
            {
                end++;
            }
            if( end == 0 )
            {
                break;
            }
            values.add( Integer.valueOf( part.substring( 0, end ) ) );
            if( end < part.length() )
            {
                break;
            }
        }
        if( values.isEmpty() )
        {
            throw new IllegalArgumentException( "Invalid version: " + version );
        }
        parts = values.stream().mapToInt( Integer::intValue ).toArray();
    }

    public int getMajor()
    {
        return part( 0 );
    }

    public int getMinor()
    {
        return part( 1 );
    }

    private int part( int index )
    {
        return index < parts.length ? parts[index] : 0;
    }

    /**
     * Compares part by part; a missing part counts as 0, so "26.4" equals "26.4.0".
     */
    @Override
    public int compareTo( @Nonnull Version other )
    {
        int count = Math.max( parts.length, other.parts.length );
        for( int i = 0; i < count; i++ )
        {
            int diff = Integer.compare( part( i ), other.part( i ) );
            if( diff != 0 )
            {
                return diff;
            }
        }
        return 0;
    }

    public boolean isHigherThan( @Nonnull Version other )
    {
        return compareTo( other ) > 0;
    }

    public boolean isHigherOrEquals( @Nonnull Version other )
    {
        return compareTo( other ) >= 0;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof Version && compareTo( (Version)obj ) == 0;
    }

    @Override
    public int hashCode()
    {
        int length = parts.length;
        while( length > 0 && parts[length - 1] == 0 )
        {
            length--;
        }
        return Arrays.hashCode( Arrays.copyOf( parts, length ) );
    }

    /**
     * @return the parsed parts joined with dots, e.g. "26.4" or "25.10.587"
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for( int value : parts )
        {
            if( builder.length() > 0 )
            {
                builder.append( '.' );
            }
            builder.append( value );
        }
        return builder.toString();
    }
}
