package com.zalvidor.mvpn.settings;

/**
 * This is a simple object to hold onto information (name/id) about a policy loaded from
 * device.
 */
public class PolicyInfo {

    /**
     * Id of policy.
     */
    private int pId;

    /**
     * Name of policy.
     */
    private String pName;

    /**
     * Constructs new PolicyInfo object instance.
     *
     * @param id - Policy id.
     * @param name - Policy name.
     */
    PolicyInfo(int id, String name) {
        pId = id;
        pName = name;
    }

    /**
     * Get policy id.
     */
    public int getId() {
        return pId;
    }

    /**
     * Get policy name.
     */
    public String getName() {
        return pName;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        
        // check for null
        if (obj == null) {
            return false;
        }
        
        // equal if the same instance 
        if (obj == this) {
            return true;
        } 
        
        // not equal unless same class
        if (!(obj instanceof PolicyInfo)) {
            return false;
        }
        
        PolicyInfo pi = (PolicyInfo)obj;
        
        // Two policies are equal only if both id and name match; the same name at a different
        // index is not equal.
        return ( pi.getId() == pId && pi.getName().equals(pName) );
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. With id 1 the result is (17 + 1) * 31 + name.hashCode(),
        // which is 558 + name.hashCode().
        int hash = 17;
        hash = hash + pId;
        // Throws NullPointerException when the name is null.
        hash = hash * 31 + pName.hashCode();
        return hash;
    }
}
