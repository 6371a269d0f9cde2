// Stand-in for the host platform: the errors found in a step configuration; a step with errors is not complete.
package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetupStepProblems
{
    private final List<String> errors = new ArrayList<>();

    public void addError( String message )
    {
        errors.add( message );
    }

    public List<String> getErrors()
    {
        return Collections.unmodifiableList( errors );
    }

    public boolean hasErrors()
    {
        return !errors.isEmpty();
    }
}
