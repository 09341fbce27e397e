/*
 * Empty marker interface with no methods, passed along by the NasContracts profile callbacks.
 */
package com.sellalin.nas.parser;

public interface NasParserListener
{
}
