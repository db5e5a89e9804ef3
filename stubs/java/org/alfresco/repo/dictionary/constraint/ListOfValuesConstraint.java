// Stand-in for the Alfresco host: a constraint with a list of allowed values (type LIST).
package org.alfresco.repo.dictionary.constraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.dictionary.Constraint;

public class ListOfValuesConstraint implements Constraint {
    private List<String> allowedValues = new ArrayList<>();

    @Override
    public String getType() {
        return "LIST";
    }

    public List<String> getAllowedValues() {
        return allowedValues;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setAllowedValues(List allowedValues) {
        this.allowedValues = new ArrayList<>(allowedValues);
    }

    @Override
    public void initialize() {
    }

    /**
     * Compares strings case-sensitively and throws IllegalArgumentException, whereas Alfresco's
     * LIST constraint can ignore case and throws its ConstraintException.
     */
    protected void evaluateSingleValue(Object value) {
        if (!allowedValues.contains(String.valueOf(value))) {
            throw new IllegalArgumentException("Value " + value + " is not in the list " + allowedValues);
        }
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("allowedValues", getAllowedValues());
        return params;
    }
}
