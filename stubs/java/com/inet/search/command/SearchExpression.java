// Stand-in for the host platform: a node of a search command (a condition or an AND/OR group).
package com.inet.search.command;

public interface SearchExpression
{
}
