// Stand-in for the host platform: base class of the (JSON stored) configuration of a setup step.
package com.inet.setupwizard.api;

public abstract class StepConfiguration
{
}
