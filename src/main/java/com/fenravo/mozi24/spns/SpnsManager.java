package com.fenravo.mozi24.spns;

/**
 * This class declares no fields, constructors or methods of its own.
 */
public class SpnsManager
{
}
