/* Serial port in raw mode through termios. */
#include <errno.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

#include "serial.h"

static speed_t tty_speed(int rate)
{
    switch (rate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return B0;
    }
}

int tty_open(const char *path)
{
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (fd < 0) {
        return -1;
    }
    /* O_NONBLOCK only keeps the open from waiting on the line; reads follow VMIN/VTIME */
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    return fd;
}

/* parity: 0 none, 1 odd, 2 even. A non-blocking port answers a read at once, 0 when empty. */
int tty_init(int fd, int rate, int data_bits, int stop_bits, int parity, int block)
{
    struct termios tio;
    speed_t speed = tty_speed(rate);

    if (speed == B0 || tcgetattr(fd, &tio) != 0) {
        return -1;
    }
    cfmakeraw(&tio);
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CRTSCTS);
    tio.c_cflag |= (data_bits == 5) ? CS5 : (data_bits == 6) ? CS6 : (data_bits == 7) ? CS7 : CS8;
    if (stop_bits == 2) {
        tio.c_cflag |= CSTOPB;
    }
    if (parity == 1) {
        tio.c_cflag |= PARENB | PARODD;
    } else if (parity == 2) {
        tio.c_cflag |= PARENB;
    }
    tio.c_cc[VMIN] = block ? 1 : 0;
    tio.c_cc[VTIME] = 0;
    tcflush(fd, TCIOFLUSH);
    return tcsetattr(fd, TCSANOW, &tio) == 0 ? 0 : -1;
}

int tty_read(int fd, void *buf, int len)
{
    int ret = read(fd, buf, len);
    if (ret < 0 && errno == EAGAIN) {
        return 0;
    }
    return ret;
}

/* Writes all len bytes; returns len, or -1 on an error. */
int tty_write(int fd, const void *buf, int len)
{
    int done = 0;
    while (done < len) {
        int ret = write(fd, (const char *) buf + done, len - done);
        if (ret < 0) {
            if (errno == EINTR || errno == EAGAIN) {
                continue;
            }
            return -1;
        }
        done += ret;
    }
    tcdrain(fd);
    return done;
}

int tty_close(int fd)
{
    return close(fd);
}
