// Stand-in for the host platform: base type of the pages of the /help tree (virtual help pages extend it).
package com.inet.plugin.help;

public class HelpPage
{
}
