/*
 * Declares an empty final class with no fields or methods.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

public final class TutorialStub
{
}
