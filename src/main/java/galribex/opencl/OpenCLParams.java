/*
 * Holds one OpenCL platform and device pair, set through the constructor or the setters; the
 * no-argument constructor leaves both null.
 */
package galribex.opencl;

import org.jocl.CL;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

/*
 * A container for the available OpenCL Params of the system that GalriBex
 * is running on.
 */
public class OpenCLParams {

    private cl_platform_id platform;
    private cl_device_id device;

    public OpenCLParams() {}

    public OpenCLParams(cl_platform_id platform, cl_device_id device) {
        this.platform = platform;
        this.device = device;
    }

    public void setPlatform(cl_platform_id platform) {
        this.platform = platform;
    }

    public void setDevice(cl_device_id device) {
        this.device = device;
    }

    public cl_platform_id getPlatform() {
        return this.platform;
    }

    public cl_device_id getDevice() {
        return this.device;
    }

    /**
     * Changes JOCL's global setting, not only this object. When enabled, failing CL calls throw
     * exceptions instead of just returning error codes.
     */
    public void enableCLExceptions(boolean flag) {
        CL.setExceptionsEnabled(flag);
    }
}
