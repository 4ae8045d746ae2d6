/* Serial port and misc pin helpers shared by the JNI libraries (ttyjni, miscjni, se955jni). */
#ifndef CYDAZA_SERIAL_H
#define CYDAZA_SERIAL_H

int tty_open(const char *path);
int tty_init(int fd, int rate, int data_bits, int stop_bits, int parity, int block);
int tty_read(int fd, void *buf, int len);
int tty_write(int fd, const void *buf, int len);
int tty_close(int fd);

int misc_set_pin(const char *path, int magic, int pin, int level);
int misc_get_pin(const char *path, int magic, int pin);

#endif
