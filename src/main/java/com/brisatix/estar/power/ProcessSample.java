/*
 * Groups a ProcessRecord with two long time values, wallTime and cpuTime.
 */
package com.brisatix.estar.power;

public class ProcessSample
{
    public ProcessRecord pr;
    public long wallTime;
    public long cpuTime;
}
