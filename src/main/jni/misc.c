/* Misc device pins: the node is opened for each call, the pin is the ioctl number. */
#include <fcntl.h>
#include <sys/ioctl.h>
#include <unistd.h>

#include "serial.h"

int misc_set_pin(const char *path, int magic, int pin, int level)
{
    int ret;
    int fd = open(path, O_RDWR);
    if (fd < 0) {
        return -1;
    }
    ret = ioctl(fd, _IOW(magic, pin, int), &level);
    close(fd);
    return ret < 0 ? -1 : 0;
}

/* Returns 0 or 1, -1 on failure. */
int misc_get_pin(const char *path, int magic, int pin)
{
    int ret;
    int level = 0;
    int fd = open(path, O_RDWR);
    if (fd < 0) {
        return -1;
    }
    ret = ioctl(fd, _IOR(magic, pin, int), &level);
    close(fd);
    return ret < 0 ? -1 : (level ? 1 : 0);
}
