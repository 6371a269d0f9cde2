// Stand-in for the host platform: a parameterized type built at run time, e.g. Map<String,Boolean>.
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

public class JsonParameterizedType implements ParameterizedType
{
    private final Class<?> rawType;

    private final Type[] typeArguments;

    public JsonParameterizedType( Class<?> rawType, Type[] typeArguments )
    {
        this.rawType = rawType;
        this.typeArguments = typeArguments.clone();
    }

    @Override
    public Type[] getActualTypeArguments()
    {
        return typeArguments.clone();
    }

    @Override
    public Type getRawType()
    {
        return rawType;
    }

    @Override
    public Type getOwnerType()
    {
        return rawType.getDeclaringClass();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof ParameterizedType) )
        {
            return false;
        }
        ParameterizedType other = (ParameterizedType)obj;
        return rawType.equals( other.getRawType() ) && Objects.equals( getOwnerType(), other.getOwnerType() )
            && Arrays.equals( typeArguments, other.getActualTypeArguments() );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( typeArguments ) ^ rawType.hashCode() ^ Objects.hashCode( getOwnerType() );
    }

    @Override
    public String toString()
    {
        return getTypeName();
    }

    @Override
    public String getTypeName()
    {
        StringBuilder sb = new StringBuilder( rawType.getTypeName() ).append( '<' );
        for( int i = 0; i < typeArguments.length; i++ )
        {
            sb.append( i > 0 ? ", " : "" ).append( typeArguments[i].getTypeName() );
        }
        return sb.append( '>' ).toString();
    }
}
