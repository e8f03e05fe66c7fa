package info.garteria.ypitapp;

/**
 * Intentionally empty.
 */
public class DataBindingTriggerClass { }
