/*
 * Stand-in board, not the handheld's kernel drivers: a library loaded with LD_PRELOAD into the
 * test JVM.
 * - open() of a path under /dev/ is served from the same path under the folder named by
 *   BOARD_DIR, when it is there (a pin file, or a link to one end of a socat pty pair).
 * - ioctl() on a plain file answers the misc pin calls: _IOW(magic, pin, int) stores the level,
 *   _IOR(magic, pin, int) reads it, kept as the file's byte at the pin's index; bytes past the end
 *   of the file read as low.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <fcntl.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <unistd.h>

static const char *board_path(const char *path, char *buf)
{
    const char *dir = getenv("BOARD_DIR");
    if (dir != NULL && path != NULL && strncmp(path, "/dev/", 5) == 0) {
        snprintf(buf, PATH_MAX, "%s%s", dir, path);
        if (access(buf, F_OK) == 0) {
            return buf;
        }
    }
    return path;
}

static int board_open(const char *name, const char *path, int flags, va_list args)
{
    static int (*real_open)(const char *, int, ...);
    static int (*real_open64)(const char *, int, ...);
    char buf[PATH_MAX];
    mode_t mode = (flags & (O_CREAT | O_TMPFILE)) ? va_arg(args, mode_t) : 0;
    int (*real)(const char *, int, ...);

    if (name[4] == '6') {
        real = real_open64 ? real_open64 : (real_open64 = dlsym(RTLD_NEXT, "open64"));
    } else {
        real = real_open ? real_open : (real_open = dlsym(RTLD_NEXT, "open"));
    }
    return real(board_path(path, buf), flags, mode);
}

int open(const char *path, int flags, ...)
{
    va_list args;
    int ret;
    va_start(args, flags);
    ret = board_open("open", path, flags, args);
    va_end(args);
    return ret;
}

int open64(const char *path, int flags, ...)
{
    va_list args;
    int ret;
    va_start(args, flags);
    ret = board_open("open64", path, flags, args);
    va_end(args);
    return ret;
}

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, ...);
    struct stat st;
    va_list args;
    void *arg;

    va_start(args, request);
    arg = va_arg(args, void *);
    va_end(args);

    if (fstat(fd, &st) == 0 && S_ISREG(st.st_mode) && _IOC_SIZE(request) == sizeof(int)) {
        unsigned char level = 0;
        off_t pin = _IOC_NR(request);
        if (_IOC_DIR(request) == _IOC_WRITE) {
            level = *(int *) arg ? 1 : 0;
            return pwrite(fd, &level, 1, pin) == 1 ? 0 : -1;
        }
        if (_IOC_DIR(request) == _IOC_READ) {
            *(int *) arg = (pread(fd, &level, 1, pin) == 1) ? level : 0;
            return 0;
        }
    }
    if (real_ioctl == NULL) {
        real_ioctl = dlsym(RTLD_NEXT, "ioctl");
    }
    return real_ioctl(fd, request, arg);
}
