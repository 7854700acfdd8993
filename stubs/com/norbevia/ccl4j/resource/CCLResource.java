/*
 * Stand-in for the maker's common library (ccl4j), which no registry serves: the localized
 * resource type, which this project only passes along.
 */
package com.norbevia.ccl4j.resource;

public class CCLResource
{
}
