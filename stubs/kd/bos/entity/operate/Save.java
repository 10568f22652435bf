// Stand-in for the host platform's save operation, as the source of operation events.
package kd.bos.entity.operate;

public class Save {
}
