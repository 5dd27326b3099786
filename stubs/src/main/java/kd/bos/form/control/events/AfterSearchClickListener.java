// Stand-in for the host platform (kd.bos): hears the search button of a filter container.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
