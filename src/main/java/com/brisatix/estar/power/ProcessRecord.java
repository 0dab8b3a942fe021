/*
 * Record of a process keyed by package name: equals and hashCode use pkg alone, so records
 * differing only in uid, priority or state collide in sets and maps, and toString joins all fields
 * with " : ".
 */
package com.brisatix.estar.power;

public class ProcessRecord
{
    public int uid;
    public String pkg;
    public long loadTime;
    public int prio;

    public int level;
    public boolean active;

    public ProcessRecord()
    {
        this.level = 0;
        this.active = false;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equals = false;
        try {
            // A non-ProcessRecord argument makes the cast throw, which is caught, so equals
            // returns false.
            ProcessRecord other = (ProcessRecord)o;
            equals = this.pkg.equals(other.pkg);
        } catch (ClassCastException e) {
        }
        return equals;
    }

    @Override
    public int hashCode()
    {
        return pkg.hashCode();
    }

    @Override
    public String toString()
    {
        return uid + " : " + pkg + " : " + loadTime + " : " + prio + " : " + level + " : " + active;
    }
}
