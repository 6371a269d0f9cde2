// Stand-in for the host platform: binary object notation, here the UTF-8 bytes of the Gson JSON form.
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class Bon
{
    /**
     * Writes the value. The stream is flushed, not closed.
     * @param value the value
     * @param out the target
     * @throws IOException on write errors
     */
    public void toBinary( Object value, OutputStream out ) throws IOException
    {
        Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
        Json.GSON.toJson( value, writer );
        writer.flush();
    }

    /**
     * Reads a value written by {@link #toBinary(Object, OutputStream)}. The stream is not closed.
     * @param <T> the value type
     * @param in the source
     * @param clazz the class of the value; a written collection can be read as another collection type
     * @param genericTypes the type arguments of the class, if it is generic
     * @return the value
     * @throws IOException on read errors
     */
    public <T> T fromBinary( InputStream in, Class<? extends T> clazz, Type... genericTypes ) throws IOException
    {
        return Json.GSON.fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ), Json.typeOf( clazz, genericTypes ) );
    }
}
