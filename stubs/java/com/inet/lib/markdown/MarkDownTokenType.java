// Stand-in for the host platform: kinds of markdown tokens; extensions produce their own kinds.
package com.inet.lib.markdown;

public enum MarkDownTokenType
{
    Extension1
}
