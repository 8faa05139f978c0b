/*
 * Declares an empty final class in the studio package that has no members.
 */
package com.ralledor.studio;

public final class ClipLogic$$ExternalSyntheticBackport0 {}
