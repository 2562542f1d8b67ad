package zddz.smarttravel;

/**
 * Empty marker class for data binding.
 */
public class DataBindingTriggerClass {
}
